/*
 * Static helpers for the WhatsApp login. One appends device and app details to a link as query
 * parameters, one checks whether a package is installed, and one reads the redirect scheme and
 * host from the app's manifest meta-data. Each catches NameNotFoundException and falls back to the
 * unchanged URL, false or null.
 */
package com.sydedex.optless;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * Helpers for the WhatsApp login.
 */
public final class Utility {
    /** Manifest <application> meta-data naming the redirect scheme and host. */
    public static final String META_SCHEME = "com.sydedex.notp.scheme";
    public static final String META_HOST = "com.sydedex.notp.host";

    private Utility() {
    }

    /** Appends the device and app details the sign-in service expects. */
    @SuppressLint("HardwareIds")
    public static String getUrlWithDeviceParams(Context context, String url) {
        try {
            // If this lookup fails, the URL is returned as given, with none of the parameters
            // added.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode joins versionCodeMajor with versionCode on platforms that have
            // it; e.g. versionCode 42 with no major part gives "42". This one value is sent as
            // both appVersionCode and sdkVersion.
            String version = String.valueOf(PackageInfoCompat.getLongVersionCode(info));
            // buildUpon keeps any query already in url and appends these pairs after it,
            // URL-encoding each key and value.
            return Uri.parse(url).buildUpon()
                    .appendQueryParameter("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .appendQueryParameter("package", context.getPackageName())
                    .appendQueryParameter("platform", "android")
                    .appendQueryParameter("osVersion", String.valueOf(Build.VERSION.SDK_INT))
                    .appendQueryParameter("manufacturer", Build.MANUFACTURER)
                    .appendQueryParameter("appVersionName", info.versionName)
                    .appendQueryParameter("appVersionCode", version)
                    .appendQueryParameter("sdkVersion", version)
                    .build().toString();
        } catch (PackageManager.NameNotFoundException e) {
            return url;
        }
    }

    public static boolean isAppInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flag 0 asks for no extra details; only whether the call throws matters. On Android
            // 11 and later, package-visibility rules can make an installed app look absent unless
            // the manifest declares it.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Null when the manifest names no scheme or host. */
    public static SchemeHostMetaInfo getSchemeHost(Context context) {
        try {
            // metaData is null when the application declares no meta-data at all.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta == null || meta.getString(META_SCHEME) == null || meta.getString(META_HOST) == null) return null;
            return new SchemeHostMetaInfo(meta.getString(META_SCHEME), meta.getString(META_HOST));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
