/*
 * Shows short toasts for string resources through one shared instance bound to the application
 * context.
 */
package com.sydedex.utils.filepicker;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static ToastUtil instance;
    private final Context context;

    private ToastUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ToastUtil getInstance(Context context) {
        // Created on the first call; later calls ignore their context argument.
        if (instance == null) instance = new ToastUtil(context);
        return instance;
    }

    public void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
