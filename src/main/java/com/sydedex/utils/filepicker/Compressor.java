package com.sydedex.utils.filepicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sydedex.utils.filepicker.filter.entity.ImageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Scales an image down to fit max width and height (never up), writes it in the chosen format and
 * quality to the image file's destination path, and hands the result to the listener.
 */
public class Compressor {

    public interface Listener {
        void onCompressed(File compressedFile, String filePath, ImageFile imageFile, ArrayList<Integer> dimns);
    }

    private float maxWidth = 1200f;
    private float maxHeight = 1200f;
    private int quality = 80;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private Listener listener;

    public Compressor setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public Compressor setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public Compressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Compressor setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
        return this;
    }

    public Compressor setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Writes to imageFile's destination path (next to the source when it has none), then points
     * imageFile's path and size at the written file and calls the listener with [width, height].
     */
    public void compressToFile(Activity activity, File file, ImageFile imageFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Decode at the largest power-of-two step that still covers the limits
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) throw new IOException("Cannot decode " + file);
        float ratio = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
        if (ratio < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * ratio)),
                    Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
        }
        String destination = imageFile.getDestinationPath();
        File out = destination != null ? new File(destination) : new File(file.getParentFile(), "compressed_" + file.getName());
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(compressFormat, quality, os);
        }
        imageFile.setPath(out.getAbsolutePath());
        imageFile.setSize(out.length());
        listener.onCompressed(out, out.getAbsolutePath(), imageFile,
                new ArrayList<>(Arrays.asList(bitmap.getWidth(), bitmap.getHeight())));
    }
}
