package com.sydedex.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sydedex.encription.JsEncryptor;

/**
 * Registered on the application by HippoConfig; holds the app-wide JS encryptor (built once by
 * CallConfig, used by the Faye client). No screen needs the lifecycle events themselves.
 */
public class HippoActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public static JsEncryptor mJsEncryptor;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
