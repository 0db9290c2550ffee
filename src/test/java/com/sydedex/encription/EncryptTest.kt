/*
 * Runs the script-backed Encrypt and Decrypt with scripts from JsEncryptor; each reports its
 * result through MainActivityInterface, which the test keeps in shown. The second test checks that
 * a socket publish flagged true goes out with its message encrypted under the signed-in app key
 * and its other fields untouched.
 */
package com.sydedex.encription

import com.evtavo.flutter.AppHarness
import com.sydedex.activity.HippoActivityLifecycleCallback
import com.sydedex.calling.FayeReader
import com.sydedex.calling.signIn
import faye.ConnectionManager
import faye.FayeClient
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptTest {
    private val js = JsEncryptor.evaluateAllScripts(RuntimeEnvironment.getApplication())
    private var shown: String? = null
    private val screen = MainActivityInterface { shown = it }

    private fun decrypt(text: String, key: String): String? {
        Decrypt(screen, js).decryptAndUpdate(text, key)
        // shown keeps its old value when the callback is not called.
        return shown
    }

    @Test
    fun encryptThenDecryptGivesTheTextBack() {
        // Quotes, a backslash and CRLF, which must survive being passed into the scripts.
        val text = "hello \"you\" \\ a\r\nb"
        Encrypt(screen, js).encryptAndUpdate(text, "k-one")
        val cipher = shown!!
        assertNotEquals(text, cipher)
        assertEquals(text, decrypt(cipher, "k-one"))
        // A wrong key, or no encryptor, leaves the message as it was
        shown = "kept"
        assertEquals("kept", decrypt(cipher, "k-two"))
        Encrypt(screen, null).encryptAndUpdate(text, "k-one")
        Decrypt(screen, null).decryptAndUpdate(cipher, "k-one")
        assertEquals("kept", shown)
    }

    @Test
    fun socketPublishEncryptsTheMessageWithTheAppKey() {
        signIn("k6-secret")
        // publish takes the encryptor from this shared field.
        HippoActivityLifecycleCallback.mJsEncryptor = js
        val channel = "/6${System.nanoTime() % 1_000_000_000}"
        val reader = FayeReader(channel)
        val client = FayeClient(AppHarness.server + "/faye")
        client.connectServer()
        client.publish(channel, JSONObject().put("message", "meet at 5").put("user_id", 7), true)
        val sent = reader.next()
        assertEquals(7, sent.getInt("user_id"))
        assertEquals("meet at 5", decrypt(sent.getString("message"), "k6-secret"))
        // This publish has no flag and sends the message as it is.
        ConnectionManager.publish(channel, JSONObject().put("message", "plain"))
        assertEquals("plain", reader.next().getString("message"))
        client.disconnectServer()
        reader.close()
        ConnectionManager.onClose()
    }
}
