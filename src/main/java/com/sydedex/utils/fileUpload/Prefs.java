package com.sydedex.utils.fileUpload;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SDK's own preferences file (the upload queue, the device id).
 */
public class Prefs {

    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("hippo_prefs", Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
