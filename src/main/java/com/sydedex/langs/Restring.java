package com.sydedex.langs;

import android.content.Context;

/**
 * Looks up the SDK's strings for the context's current locale.
 */
public class Restring {

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
