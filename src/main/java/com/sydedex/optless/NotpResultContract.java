package com.sydedex.optless;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Opens the session link; the redirect back carries waId, status and message (query or extras).
 */
public class NotpResultContract extends ActivityResultContract<Uri, NotpResponse> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    public NotpResponse parseResult(int resultCode, @Nullable Intent intent) {
        NotpResponse response = new NotpResponse();
        if (intent != null) {
            response.setWaId(read(intent, "waId"));
            response.setStatus(read(intent, "status"));
            response.setMessage(read(intent, "message"));
        }
        // No waId: NotpImpl reports it as cancelled, with the message when there is one.
        if (resultCode != Activity.RESULT_OK && response.getStatus().isEmpty()) response.setStatus("cancelled");
        return response;
    }

    private static String read(Intent intent, String key) {
        Uri data = intent.getData();
        String value = data != null && data.isHierarchical() ? data.getQueryParameter(key) : null;
        return value != null ? value : intent.getStringExtra(key);
    }
}
