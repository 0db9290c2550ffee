// Stand-in for com.nabinbhandari.android:permissions (not served by the registry): the transparent
// screen that asks the system and reports to the waiting handler.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    static PermissionHandler handler;
    static Permissions.Options options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        boolean explain = false;
        for (String permission : permissions) explain |= shouldShowRequestPermissionRationale(permission);
        // The rationale goes first when the user already refused once.
        if (explain && rationale != null) {
            new AlertDialog.Builder(this).setTitle(options.rationaleDialogTitle).setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (d, w) -> requestPermissions(permissions, 1))
                    .setNegativeButton(android.R.string.cancel, (d, w) -> finishDenied(new ArrayList<>(Arrays.asList(permissions))))
                    .setCancelable(false).show();
        } else {
            requestPermissions(permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        boolean blocked = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                blocked |= !shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            PermissionHandler h = handler;
            handler = null;
            finish();
            h.onGranted();
        } else if (blocked) {
            // "Don't ask again": only the app's settings can grant them now.
            new AlertDialog.Builder(this).setTitle(options.settingsDialogTitle)
                    .setMessage("Some permissions are turned off. Turn them on in Settings.")
                    .setPositiveButton("Settings", (d, w) -> {
                        // This stub reports the permissions as denied as soon as Settings opens,
                        // unlike the library, which opens Settings for a result and checks the
                        // permissions again when the user returns.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
                        finishDenied(denied);
                    })
                    .setNegativeButton(android.R.string.cancel, (d, w) -> finishDenied(denied))
                    .setCancelable(false).show();
        } else {
            finishDenied(denied);
        }
    }

    private void finishDenied(ArrayList<String> denied) {
        PermissionHandler h = handler;
        handler = null;
        finish();
        h.onDenied(this, denied);
    }
}
