package com.sydedex.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.sydedex.utils.filepicker.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Camera and storage checks, and a readable file for a picked Uri.
 */
public class FuguImageUtils {

    private final Activity activity;

    public FuguImageUtils(Activity activity) {
        this.activity = activity;
    }

    public static boolean isCameraAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A file Uri gives its own path. Content (a picker's Uri) is copied into the cache folder
     * under its display name and that copy's path is returned; null when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException e) {
            HippoLog.e("FuguImageUtils", "no name for " + uri + ": " + e);
        }
        if (TextUtils.isEmpty(name)) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            name = System.currentTimeMillis() + (extension == null ? "" : "." + extension);
        }
        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) return null;
            Util.copy(in, copy, Long.MAX_VALUE);
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            HippoLog.e("FuguImageUtils", "cannot read " + uri + ": " + e);
            return null;
        }
    }
}
