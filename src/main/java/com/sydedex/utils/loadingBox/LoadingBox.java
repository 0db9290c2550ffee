package com.sydedex.utils.loadingBox;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * One modal progress dialog at a time, shown over an activity while work runs.
 */
public class LoadingBox {

    private static Dialog dialog;

    public static void showOn(Activity activity) {
        hide();
        if (activity == null || activity.isFinishing()) return;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    public static void hide() {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (RuntimeException ignored) {
            // the activity's window is already gone
        }
        dialog = null;
    }
}
