package com.sydedex.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.sydedex.utils.fileUpload.Prefs;

import java.util.UUID;

public class UniqueIMEIID {

    /**
     * The device's ANDROID_ID; where there is none, a random id made once and kept in the
     * preferences, so it stays the same for the install.
     */
    public static String getUniqueIMEIId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) return id;
        Prefs prefs = Prefs.with(context);
        id = prefs.getString("hippo_device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.save("hippo_device_id", id);
        }
        return id;
    }
}
