package com.sydedex.optless;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.sydedex.database.CommonData;

/**
 * Entry point of the WhatsApp login; owns the package-private NotpImpl.
 */
public class HippoWAManager {
    private static final HippoWAManager INSTANCE = new HippoWAManager();
    private final NotpImpl notpImpl = new NotpImpl();
    public String redirectUrl;

    private HippoWAManager() {
    }

    public static HippoWAManager getInstance() {
        return INSTANCE;
    }

    /** Registers the activity's result launcher; call it before the activity starts. */
    public void add(FragmentActivity activity) {
        notpImpl.add(activity);
    }

    /** Marks a login as pending (read by NotpBackupStatusChecker) and opens the link. */
    public void launch(Context context, String url, NotpUserDetailCallback callback) {
        CommonData.saveNotpPendingTimestamp(System.currentTimeMillis());
        notpImpl.launch(context, url, callback);
    }
}
