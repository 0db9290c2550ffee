package com.sydedex.utils.fileUpload;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sydedex.HippoConfig;
import com.sydedex.utils.HippoLog;
import com.sydedex.utils.filepicker.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies picked files into the app's own folders before they are uploaded.
 */
public class FileManager {

    private static FileManager instance;

    public interface FileCopyListener {
        void onCopingFile(boolean flag, FileuploadModel fileuploadModel);

        void onError();

        void largeFileSize();
    }

    public static synchronized FileManager getInstance() {
        if (instance == null) instance = new FileManager();
        return instance;
    }

    /**
     * Copies the file (from uri when given, else from filePath) into the folder of folderType,
     * under the model's file name. A file over HippoConfig.getMaxSize() is not kept and gets
     * largeFileSize; a read or write failure gets onError; otherwise the model, now pointing at
     * the copy, goes to onCopingFile.
     */
    public void copyFile(Context context, String filePath, String folderType,
                         FileuploadModel model, Uri uri, FileCopyListener listener) {
        String name = TextUtils.isEmpty(model.getFileName()) ? Util.extractFileNameWithSuffix(filePath) : model.getFileName();
        File target = new File(Util.getDirectory(context, folderType), name);
        try (InputStream in = uri != null ? context.getContentResolver().openInputStream(uri) : new FileInputStream(filePath)) {
            if (in == null) throw new FileNotFoundException(String.valueOf(uri));
            if (Util.copy(in, target, HippoConfig.getMaxSize()) < 0) {
                listener.largeFileSize();
                return;
            }
        } catch (IOException e) {
            HippoLog.e("FileManager", "copy failed: " + e);
            listener.onError();
            return;
        }
        model.setFilePath(target.getAbsolutePath());
        listener.onCopingFile(true, model);
    }
}
