/*
 * Connects a per-activity result launcher to a login flow that checks the returned waId against
 * the stored session id. The caller must call add for an activity before calling launch for it.
 * launch stores the caller's callback and starts the launcher, and the result arrives in
 * onNotpResult. A matching id triggers an OTP status request whose user data goes to that
 * callback; any other result reports a failure message. The callback is cleared after each
 * outcome, and each activity's launcher is dropped when that activity is destroyed.
 */
package com.sydedex.optless;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.sydedex.R;
import com.sydedex.database.CommonData;
import com.sydedex.model.OtpStatusResponse;
import com.sydedex.retrofit.APIError;
import com.sydedex.retrofit.CommonParams;
import com.sydedex.retrofit.ResponseResolver;
import com.sydedex.retrofit.RestClient;

import java.util.HashMap;

public class NotpImpl {

    /**
     * Holds the activity from the most recent add call; onNotpResult reads failure strings from
     * it, so it may not be the activity that launched the flow.
     */
    private Activity activity;

    /**
     * Holds one launcher per activity. add fills an entry once, and NotpObserver removes it on
     * destroy, so launch does nothing for a destroyed activity.
     */
    private final HashMap<Activity, ActivityResultLauncher<Uri>> mLauncherMap = new HashMap<>();

    /**
     * Holds the callback for the flow in progress. A second launch before the result arrives
     * overwrites it, so only the latest caller hears the outcome.
     */
    private NotpUserDetailCallback mAfterLaunchCallback = null;

    NotpImpl() {
    }

    void add(FragmentActivity activity) {
        try {
            this.activity = activity;
            // Repeat calls for the same activity skip this block, so no second launcher or
            // observer is registered.
            if (!mLauncherMap.containsKey(activity)) {

                // AndroidX requires registration before the activity reaches STARTED and throws
                // IllegalStateException otherwise; the catch below swallows it and no launcher is
                // stored.
                ActivityResultLauncher<Uri> launcher = activity.registerForActivityResult(new NotpResultContract(), this::onNotpResult);
                mLauncherMap.put(activity, launcher);

                Lifecycle lifecycle = activity.getLifecycle();
                lifecycle.addObserver(new NotpObserver(activity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNotpResult(NotpResponse notpResponse) {
        // The result came back, so the backup status check has nothing to recover.
        CommonData.clearNotpPendingTimestamp();
        // If no callback is pending, the result is dropped after the marker is cleared.
        if (mAfterLaunchCallback != null) {
            // The login continues only if the returned waId equals the stored session id. A null
            // response, an empty waId or a missing session id takes the cancel path.
            if (notpResponse != null && !TextUtils.isEmpty(notpResponse.getWaId()) && (CommonData.getSessionId() != null)) {
                // Example: waId "abc" with stored session id "abc" goes to the status request,
                // while "abc" against "xyz" reports the mismatch string.
                if (notpResponse.getWaId().equals(CommonData.getSessionId())) {
                    callOTPStatusApi();
                } else {
                    mAfterLaunchCallback.onNotpFailure(activity.getString(R.string.hippo_mismatched_session_id));
                    Log.e("WhatsappMismatch", "SessionId Mismatch");
                    mAfterLaunchCallback = null;
                }
            } else {
                final String defaultMessage = activity.getString(R.string.hippo_wa_canceled);
                // A non-empty message from the response replaces the generic canceled text.
                final String errorMessage = (notpResponse != null && !TextUtils.isEmpty(notpResponse.getMessage())) ? notpResponse.getMessage() : defaultMessage;
                mAfterLaunchCallback.onNotpFailure(errorMessage);
                Log.e("WhatsappMismatch", "Login canceled");
                mAfterLaunchCallback = null;
            }
        }
    }

    private void callOTPStatusApi() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("get_status", 1)
                .add("session_id", CommonData.getSessionId())
                .build();

        // The request runs asynchronously, and the callback stays set until it answers, so a
        // launch made meanwhile would receive this answer.
        RestClient.getApiInterface()
                .updateOtpStatus(commonParams.getMap())
                .enqueue(new ResponseResolver<OtpStatusResponse>() {

                    @Override
                    public void success(OtpStatusResponse otpStatusResponse) {

                        // When data is null no callback fires, but it is still cleared below, so
                        // that caller gets no outcome at all.
                        if (mAfterLaunchCallback != null
                                && otpStatusResponse.getData() != null
                        ) {

                            mAfterLaunchCallback.onNotpUserDetail
                                    (otpStatusResponse.getData().getUserData());
                        }
                        mAfterLaunchCallback = null;

                    }

                    @Override
                    public void failure(APIError failure) {

                        if (mAfterLaunchCallback != null) {
                            mAfterLaunchCallback.onNotpFailure(failure.getMessage());
                        }

                        Log.e("StatusUpdate", "OTPStatus Update failure");
                        mAfterLaunchCallback = null;
                    }
                });
    }

    void launch(Context context, String url, NotpUserDetailCallback callback) {

        // The map key is the context itself, so only the same object passed to add finds a
        // launcher; otherwise this returns without storing the callback.
        ActivityResultLauncher<Uri> launcher = mLauncherMap.get(context);
        if (launcher != null) {
            Uri uri = Uri.parse(Utility.getUrlWithDeviceParams(context, url));
            // The callback is stored before launching so the result handler can find it.
            mAfterLaunchCallback = callback;
            launcher.launch(uri);
        }
    }

    void contains(FragmentActivity activity) {
    }

    /**
     * Ties cleanup to one activity's lifecycle, which keeps destroyed activities out of the
     * launcher map.
     */
    class NotpObserver implements LifecycleObserver {
        final Activity activity;

        NotpObserver(Activity activity) {
            this.activity = activity;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroyed() {
            mLauncherMap.remove(activity);
        }
    }
}
