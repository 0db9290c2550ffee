/*
 * Uploads one file at a time from a queue that lives only in preferences as Gson JSON, so other
 * code can append entries and then start the service again. Each start posts the foreground
 * notification and, if no upload is in flight, calls uploadNext. uploadNext reads the head of the
 * queue and enqueues a multipart request. Its callback calls finish, which rewrites the queue,
 * broadcasts the result and loops back to uploadNext. The uploading flag is read and written only
 * on the main thread, because onStartCommand runs there and RestClient posts callbacks to the main
 * looper.
 */
package com.sydedex.utils.filepicker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydedex.HippoConfig;
import com.sydedex.R;
import com.sydedex.model.UploadResponse;
import com.sydedex.retrofit.APIError;
import com.sydedex.retrofit.ResponseResolver;
import com.sydedex.retrofit.RestClient;
import com.sydedex.utils.fileUpload.FileuploadModel;
import com.sydedex.utils.fileUpload.Prefs;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Foreground service that uploads the files queued under "pref_upload_data", oldest first. Each
 * one leaves the queue once the server answers and is reported through the "HIPPO_FILE_UPLOAD"
 * local broadcast: broadcast_status 0 with image_url and thumbnail_url, or 1 when it failed. The
 * service stops when the queue is empty.
 */
public class MyForeGroundService extends Service {

    private static final String CHANNEL_ID = "com.sydedex.UPLOAD";
    private static final String QUEUE = "pref_upload_data";
    /**
     * Gson needs this captured generic type to read the list back as FileuploadModel objects and
     * not as maps.
     */
    private final Type queueType = new TypeToken<List<FileuploadModel>>() {}.getType();
    private final Gson gson = new Gson();
    /**
     * True from when uploadNext finds work until it finds the queue empty. It stops a new start
     * from beginning a second, parallel upload chain.
     */
    private boolean uploading;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-creating a channel with the same id adds no second channel, so this runs on every
        // start.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.hippo_uploading)).build());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.hippo_uploading)).setOngoing(true).build();
        // Every start reuses notification id 1002, so repeated starts update a single
        // notification.
        ServiceCompat.startForeground(this, 1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Entries queued while an upload runs are picked up after it
        if (!uploading) uploadNext();
        // The system does not restart the service after killing it. Unfinished entries stay saved
        // and are sent on the next start.
        return START_NOT_STICKY;
    }

    private List<FileuploadModel> readQueue() {
        // Gson parses the empty default to null, which becomes an empty queue.
        List<FileuploadModel> queue = gson.fromJson(Prefs.with(this).getString(QUEUE, ""), queueType);
        return queue == null ? new ArrayList<>() : queue;
    }

    private void uploadNext() {
        List<FileuploadModel> queue = readQueue();
        // Set here, not when a request ends, so the flag stays true across the gap between finish
        // and the next request.
        uploading = !queue.isEmpty();
        if (!uploading) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        // The head stays saved until finish removes it, so an interrupted upload is sent again on
        // the next start.
        FileuploadModel model = queue.get(0);
        File file = new File(model.getFilePath());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Util.getExtension(file.getName()));
        // Used when MimeTypeMap knows no type for the file's extension.
        if (mimeType == null) mimeType = "application/octet-stream";
        MediaType text = MediaType.parse("text/plain");
        HashMap<String, RequestBody> fields = new HashMap<>();
        // Each key becomes a text/plain multipart part sent next to the part named file.
        fields.put("app_secret_key", RequestBody.create(text, HippoConfig.getInstance().getAppKey()));
        fields.put("file_type", RequestBody.create(text, mimeType));
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse(mimeType), file));
        // The no-argument resolver shows no loading box or dialog, since a service has no screen.
        RestClient.getApiInterface().uploadFile(part, fields).enqueue(new ResponseResolver<UploadResponse>() {
            @Override
            public void success(UploadResponse response) {
                String url = response.getData() == null ? null : response.getData().getImageUrl();
                // A success without an image URL still reports status 1.
                Intent report = new Intent("HIPPO_FILE_UPLOAD").putExtra("broadcast_status", url == null ? 1 : 0);
                if (url != null) {
                    String thumbnail = response.getData().getThumbnailUrl();
                    // Without a thumbnail, the image URL is reused, so status 0 always carries
                    // both extras.
                    report.putExtra("image_url", url).putExtra("thumbnail_url", thumbnail == null ? url : thumbnail);
                }
                finish(model, report);
            }

            @Override
            public void failure(APIError error) {
                // A failed entry is dropped just like a sent one, so it is not tried again.
                finish(model, new Intent("HIPPO_FILE_UPLOAD").putExtra("broadcast_status", 1));
            }
        });
    }

    /** Drops the entry from the saved queue, reports it, then goes on with the next one. */
    private void finish(FileuploadModel model, Intent report) {
        List<FileuploadModel> queue = readQueue();
        for (Iterator<FileuploadModel> it = queue.iterator(); it.hasNext(); ) {
            // Matching is by muid because the queue was parsed afresh into new objects.
            if (TextUtils.equals(model.getMuid(), it.next().getMuid())) it.remove();
        }
        // The fresh read includes entries queued during the upload, so saving keeps them.
        Prefs.with(this).save(QUEUE, gson.toJson(queue, queueType));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report.putExtra("fileuploadModel", gson.toJson(model)));
        // Continues the loop; once the queue is empty, this call stops the service.
        uploadNext();
    }
}
