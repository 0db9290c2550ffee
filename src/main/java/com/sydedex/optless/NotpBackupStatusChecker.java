package com.sydedex.optless;

import android.util.Log;

import com.google.gson.Gson;
import com.sydedex.NotpBackupCallbackManager;
import com.sydedex.database.CommonData;
import com.sydedex.model.OtpStatusResponse;
import com.sydedex.retrofit.APIError;
import com.sydedex.retrofit.CommonParams;
import com.sydedex.retrofit.ResponseResolver;
import com.sydedex.retrofit.RestClient;

import java.util.concurrent.TimeUnit;

/**
 * Checks the status of a pending NOTP backup login.
 *
 * <p>If a pending marker exists and is still fresh (within {@link #PENDING_TTL_MILLIS}),
 * this class calls the OTP status endpoint and dispatches success/failure to the
 * callback registered with {@link NotpBackupCallbackManager}.
 */
public final class NotpBackupStatusChecker {

    /**
     * Five minutes, 300,000 ms. A marker older than this is cleared and reported as a failure
     * instead of polled.
     */
    private static final long PENDING_TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** Re-entry guard: prevents a second call from firing while an API call is in flight. */
    private static boolean checkInFlight = false;

    private NotpBackupStatusChecker() {
        // no-op
    }

    /**
     * No-op if no pending marker exists or a check is already running.
     * Otherwise: checks TTL → calls OTP status API → dispatches result.
     */
    public static void checkPending() {
        long timestamp = CommonData.getNotpPendingTimestamp();
        // A timestamp of zero or less means no login is pending. While a request is in flight,
        // further calls return at once, so at most one status call runs.
        if (timestamp <= 0 || checkInFlight) return;

        // The marker is cleared before notifying, so a later check cannot report the same timeout
        // again.
        if (System.currentTimeMillis() - timestamp > PENDING_TTL_MILLIS) {
            CommonData.clearNotpPendingTimestamp();
            notifyFailure("notp backup check timed out");
            return;
        }

        // Set before enqueueing. Both the success and failure paths reset it, or every later check
        // would return early.
        checkInFlight = true;

        CommonParams params = new CommonParams.Builder()
                .add("get_status", 1)
                .add("session_id", CommonData.getSessionId())
                .build();

        RestClient.getApiInterface().updateOtpStatus(params.getMap()).enqueue(new ResponseResolver<OtpStatusResponse>() {
            @Override
            public void success(OtpStatusResponse response) {
                checkInFlight = false;
                // Only a non-empty session id in the user data counts as a confirmed login. Any
                // other response leaves the marker for the next check.
                if (response != null
                        && response.getData() != null
                        && response.getData().getUserData() != null
                        && response.getData().getUserData().getSessionId() != null
                        && !response.getData().getUserData().getSessionId().isEmpty()) {
                    // Verified login — clear marker only on confirmed success.
                    CommonData.clearNotpPendingTimestamp();
                    notifySuccess(response);
                }
                // Not confirmed yet. Leave the pending marker intact so the
                // next check retries. The TTL caps how long this loop runs.
            }

            @Override
            public void failure(APIError e) {
                checkInFlight = false;
                // Leave the pending marker intact so the next check retries.
                // The TTL caps how long this loop runs.
                Log.e("NotpBackupChecker", "status check failed, will retry on next resume: " + e);
            }
        });
    }

    /**
     * With no registered listener the result is dropped. The response is passed on as Gson JSON.
     */
    private static void notifySuccess(OtpStatusResponse response) {
        if (NotpBackupCallbackManager.INSTANCE.getNotpBackup() != null) {
            NotpBackupCallbackManager.INSTANCE.getNotpBackup().onNotpSuccess(new Gson().toJson(response));
        }
    }

    private static void notifyFailure(String message) {
        if (NotpBackupCallbackManager.INSTANCE.getNotpBackup() != null) {
            NotpBackupCallbackManager.INSTANCE.getNotpBackup().onNotpFailure(message);
        }
    }
}
