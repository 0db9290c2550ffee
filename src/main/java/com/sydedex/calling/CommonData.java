/*
 * Collects the device's make, model, OS release, SDK level and the app's version name into one
 * JSONObject, with no state kept between calls.
 */
package com.sydedex.calling;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

public class CommonData {

    /**
     * Model, OS and app version of this device; fields that fail are left out.
     */
    public static JSONObject deviceDetails(Context context) {
        JSONObject details = new JSONObject();
        // All puts share one try, so a failure skips the ones after it; the package lookup comes
        // last, so only app_version depends on it.
        try {
            details.put("manufacturer", Build.MANUFACTURER);
            details.put("model", Build.MODEL);
            details.put("os_version", Build.VERSION.RELEASE);
            details.put("sdk_int", Build.VERSION.SDK_INT);
            details.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return details;
    }
}
