package com.sydedex.utils.filepicker;

import android.content.Context;
import android.text.TextUtils;

import com.sydedex.constant.FuguAppConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * File name, size and folder helpers for picked attachments.
 */
public class Util {

    /**
     * The muid a file name was made from: "<uuid>.<time>.jpg" gives "<uuid>.<time>". An empty name
     * gets a new muid.
     */
    public static String getMuid(String name) {
        if (TextUtils.isEmpty(name)) return UUID.randomUUID() + "." + System.currentTimeMillis();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * For example 1536 gives "1.5 kB" with si and "1.5 KiB" without.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static String humanReadableSize(long bytes, boolean si) {
        return humanReadableByteCount(bytes, si);
    }

    /** The text after the last dot of the file name, or "" when it has none. */
    public static String getExtension(String path) {
        String name = extractFileNameWithSuffix(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String extractFileNameWithSuffix(String path) {
        if (path == null) return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Where a compressed image with this name is written. */
    public static String setImageFullPath(Context context, String fileName) {
        return new File(getDirectory(context, FuguAppConstant.FOLDER_TYPE.get("image")), fileName).getAbsolutePath();
    }

    /** The app's folder of that type, on external app storage when there is one. */
    public static File getDirectory(Context context, String folder) {
        File dir = context.getExternalFilesDir(folder);
        if (dir == null) dir = folder == null ? context.getFilesDir() : new File(context.getFilesDir(), folder);
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the stream into the file and returns the byte count. Past max bytes it stops,
     * deletes the file and returns -1.
     */
    public static long copy(InputStream in, File out, long max) throws IOException {
        long total = 0;
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                total += n;
                if (total > max) break;
                os.write(buffer, 0, n);
            }
        }
        if (total <= max) return total;
        out.delete();
        return -1;
    }
}
