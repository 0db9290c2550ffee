/*
 * Builds a dialog whose positive button opens a system settings screen for this app's package. The
 * builder only records the activity and the storage flag. show chooses which screen to open at the
 * moment it is called.
 */
package com.sydedex.utils.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sydedex.R;

/**
 * Tells the user a permission was denied for good and offers the app's settings screen (or its
 * all-files access screen) to allow it there.
 */
public class AppSettingsDialog {

    private final Activity activity;
    private final boolean manageStoragePermission;

    private AppSettingsDialog(Builder builder) {
        activity = builder.activity;
        manageStoragePermission = builder.manageStoragePermission;
    }

    public void show() {
        // The all-files access screen exists only from Android 11 (API R). On older versions, the
        // storage flag falls back to the app details screen.
        String action = manageStoragePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        new AlertDialog.Builder(activity).setMessage(R.string.hippo_permission_settings)
                .setPositiveButton(R.string.hippo_settings, (d, w) -> activity.startActivity(
                        new Intent(action, Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static class Builder {
        private final Activity activity;
        private boolean manageStoragePermission;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setIsManageStoragePermission(boolean manageStoragePermission) {
            this.manageStoragePermission = manageStoragePermission;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
