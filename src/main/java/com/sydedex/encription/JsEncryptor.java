package com.sydedex.encription;

import android.util.Log;

import com.sydedex.encription.jsevaluator.JsFunctionCallFormatter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Runs crypto-js's AES modules (from its webjar on the class path) in Rhino. encrypt and decrypt
 * call them through JsFunctionCallFormatter and answer on the calling thread.
 */
public class JsEncryptor implements JsEncryptorInterface {

    private static final String SCRIPT_DIR = "META-INF/resources/webjars/crypto-js/4.1.1/";
    // In dependency order. The bundled crypto-js.js uses default parameters, which Rhino rejects.
    private static final String[] SCRIPTS = {"core", "enc-base64", "md5", "evpkdf", "cipher-core", "aes"};
    // crypto-js takes its random salt from a global crypto.getRandomValues.
    private static final String FUNCTIONS =
            "var crypto = { getRandomValues: function (a) {"
            + " for (var i = 0; i < a.length; i++) a[i] = secureRandom.nextInt(); return a; } };\n"
            + "function encrypt(text, key) { return CryptoJS.AES.encrypt(text, key).toString(); }\n"
            + "function decrypt(text, key) { return CryptoJS.AES.decrypt(text, key).toString(CryptoJS.enc.Utf8); }\n";

    private final Scriptable scope;

    private JsEncryptor(Scriptable scope) {
        this.scope = scope;
    }

    /**
     * Loads the scripts once; returns null (logged) when one cannot be read or run.
     */
    public static JsEncryptor evaluateAllScripts(android.content.Context context) {
        Context cx = enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "secureRandom", Context.javaToJS(new SecureRandom(), scope));
            cx.evaluateString(scope, FUNCTIONS, "functions", 1, null);
            for (String name : SCRIPTS) {
                try (Reader reader = new InputStreamReader(JsEncryptor.class.getClassLoader()
                        .getResourceAsStream(SCRIPT_DIR + name + ".js"), StandardCharsets.UTF_8)) {
                    cx.evaluateReader(scope, reader, name + ".js", 1, null);
                }
            }
            return new JsEncryptor(scope);
        } catch (Exception e) {
            Log.e("JsEncryptor", "crypto script failed", e);
            return null;
        } finally {
            Context.exit();
        }
    }

    // Interpreted mode: Android cannot load the classes Rhino would generate.
    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    @Override
    public void encrypt(String text, String key, JsCallback callback) {
        call("encrypt", text, key, callback);
    }

    @Override
    public void decrypt(String text, String key, JsCallback callback) {
        call("decrypt", text, key, callback);
    }

    private synchronized void call(String function, String text, String key, JsCallback callback) {
        String result;
        Context cx = enter();
        try {
            Object value = cx.evaluateString(scope, JsFunctionCallFormatter.toString(function, text, key), function, 1, null);
            result = Context.toString(value);
        } catch (RuntimeException e) {
            callback.onError(e.toString());
            return;
        } finally {
            Context.exit();
        }
        callback.onResult(result);
    }
}
