package com.sydedex.utils;

import android.util.Log;

/**
 * The SDK's log calls, kept in one place.
 */
public class HippoLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
