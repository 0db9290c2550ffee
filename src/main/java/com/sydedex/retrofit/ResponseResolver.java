/*
 * Turns Retrofit's two callbacks into exactly one success or failure call. Loading and error UI
 * are optional and tied to an activity that is held only weakly. The constructor shows the loading
 * box, so the resolver belongs right at enqueue time, and both callbacks hide the box again. HTTP
 * errors and network exceptions both go through fail. fail shows a dialog only while the activity
 * is still alive, and it always calls failure afterwards.
 */
package com.sydedex.retrofit;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.sydedex.utils.loadingBox.LoadingBox;

import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONObject;

/**
 * Turns a Retrofit answer into success(body) for a 2xx with a body, else failure(APIError). With an
 * activity it can show the LoadingBox while the call runs and the error message afterwards.
 */
public abstract class ResponseResolver<T> implements Callback<T> {

    /**
     * Held weakly so that a pending call does not keep a closed screen in memory. It is null with
     * the no-argument constructor, which then shows neither loading nor errors.
     */
    private WeakReference<Activity> activityRef;
    private boolean showLoading;
    private boolean showError;

    public ResponseResolver() {
    }

    public ResponseResolver(Activity activity, boolean showLoading, boolean showError) {
        this.activityRef = new WeakReference<>(activity);
        this.showLoading = showLoading;
        this.showError = showError;
        if (showLoading && isAlive()) LoadingBox.showOn(activity);
    }

    public abstract void success(T t);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (showLoading) LoadingBox.hide();
        // A 2xx reply with no body, such as a 204, is reported as a failure with that code.
        if (response.isSuccessful() && response.body() != null) {
            success(response.body());
            return;
        }
        // The server explains itself in the error body's "message"
        String message = response.message();
        try (ResponseBody body = response.errorBody()) {
            // If the error body is unreadable or not JSON, the HTTP reason phrase is kept. For
            // example, a 400 reply whose body is {"message":"Invalid key"} becomes APIError(400,
            // "Invalid key").
            String fromBody = body == null ? "" : new JSONObject(body.string()).optString("message");
            if (!TextUtils.isEmpty(fromBody)) message = fromBody;
        } catch (Exception ignored) {
        }
        fail(new APIError(response.code(), message));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (showLoading) LoadingBox.hide();
        // Code 0 marks that no HTTP answer arrived, such as after a timeout or with no network.
        fail(new APIError(0, t.getMessage()));
    }

    private void fail(APIError error) {
        if (showError && isAlive()) {
            new AlertDialog.Builder(activityRef.get())
                    .setMessage(error.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        failure(error);
    }

    private boolean isAlive() {
        Activity activity = activityRef == null ? null : activityRef.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
