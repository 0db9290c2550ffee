/*
 * Handles incoming conference-call push payloads by choosing an action from their
 * "video_call_type". A start payload either shows a full-screen incoming-call notification when
 * the socket is down, publishes a busy reply when a conference is already connected, or opens the
 * Faye connection and subscribes to the user and call channels. Hang-up and reject payloads for
 * the call whose invite link matches the one stored in OngoingCallService.NotificationServiceState
 * fire hang-up broadcasts. The class also keeps a key-value auth map and builds device-detail
 * JSON. onStartConferenceCall stores the context, payload and icon that sendBusyStatus and
 * getHippoCallPushIcon read later.
 */
package com.sydedex.calling;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydedex.HippoConfig;
import com.sydedex.R;
import com.sydedex.activity.HippoActivityLifecycleCallback;
import com.sydedex.calling.confcall.HungUpBroadcast;
import com.sydedex.calling.confcall.OngoingCallService;
import com.sydedex.calling.confcall.PushReceiver;
import com.sydedex.constant.FuguAppConstant;
import com.sydedex.database.CommonData;
import com.sydedex.encription.JsEncryptor;
import com.sydedex.utils.UniqueIMEIID;

import faye.ConnectionManager;
import faye.ConnectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class CallConfig implements FuguAppConstant {

    /**
     * Shared instance, created lazily by getInstance on first use.
     */
    private static CallConfig jitsiConfig;
    private Context context;
    /**
     * Cached URL; an empty string means it has not been loaded from the user details yet.
     */
    private String jitsiURL = "";
    boolean emitUserBusy;
    private JSONObject jsonObject;
    /**
     * Filled by saveData and read by getAuthObj; saving a key again overwrites its earlier value.
     */
    public HashMap<String, String> authObj = new HashMap<>();
    /**
     * Default icon until onStartConferenceCall stores the one passed in.
     */
    private int hippoCallPushIcon = R.drawable.ic_notif;

    public CallConfig getInstance() {

        if (jitsiConfig == null) {
            jitsiConfig = new CallConfig();
        }
        return jitsiConfig;
    }

    public String getJitsiURL() {
        // Loads the URL only when the cache is empty, every step of the user-details chain is
        // non-null and the stored URL is non-empty; otherwise it returns "" and tries again on the
        // next call.
        if (TextUtils.isEmpty(jitsiURL) && CommonData.getUserDetails() != null && CommonData.getUserDetails().getData() != null && !TextUtils.isEmpty(CommonData.getUserDetails().getData().getJitsiUrl())) {
            jitsiURL = CommonData.getUserDetails().getData().getJitsiUrl();
        }
        return jitsiURL;
    }

    public Context getContext() {
        // Reads the context from HippoConfig, not the context field set by onStartConferenceCall.
        return HippoConfig.getInstance().getContext();
    }

    public void sendMessage(Long channelId, JSONObject jsonObject) {
        // The channel id becomes a Faye channel path, for example 42 gives "/42".
        ConnectionManager.INSTANCE.publish("/" + channelId, jsonObject);
    }

    public void onStartConferenceCall(Context context, JSONObject jsonObject, int hippoCallPushIcon) throws Exception {
        // Stored so that sendBusyStatus can pass this context to getDeviceDetails.
        this.context = context;
        this.jsonObject = jsonObject;
        this.hippoCallPushIcon = hippoCallPushIcon;
        Log.e("hippoCallPushIcon", "hippoCallPushIcon = " + this.hippoCallPushIcon);

        // Payloads without video_call_type, or with a type none of the branches match, are
        // ignored.
        if (jsonObject.has("video_call_type")) {
            if (jsonObject.getString("video_call_type").equals(FuguAppConstant.JitsiCallType.START_CONFERENCE.toString())) {
                // The notification path opens the connection and subscribes by itself, so
                // returning here keeps the subscriptions below from running twice.
                if (!ConnectionManager.INSTANCE.isConnected()) {
                    /*It will create a full screen call notification if websocket is not connected*/
                    showKillStateCallNotification(context, jsonObject, hippoCallPushIcon);
                    return;
                }

                // While a conference is already connected, the new call gets a busy reply and no
                // channel subscription.
                if (OngoingCallService.NotificationServiceState.INSTANCE.isConferenceConnected()) {
                    emitUserBusy = true;
                    sendBusyStatus(jsonObject);
                    return;
                }

                // optLong gives 0 when channel_id is missing, so the subscription would then be
                // "/0".
                Long channelId = jsonObject.optLong("channel_id");
                ConnectionManager.INSTANCE.initFayeConnection();
                ConnectionManager.INSTANCE.subScribeChannel("/" + CommonData.getUserDetails().getData().getUserChannel());
                // The call channel is unsubscribed and then subscribed again, so a subscription
                // left from an earlier call to the same channel is dropped first.
                ConnectionManager.INSTANCE.unsubScribeChannel("/" + channelId);
                ConnectionManager.INSTANCE.subScribeChannel("/" + channelId);
            } else if (jsonObject.getString("video_call_type").equals(FuguAppConstant.JitsiCallType.HUNGUP_CONFERENCE.toString())) {
                // Acts only when this payload's invite link equals the link stored for the current
                // call; a missing invite_link reads as "".
                if (OngoingCallService.NotificationServiceState.INSTANCE.getInviteLink().equals(jsonObject.optString("invite_link"))) {
                    Intent intent = new Intent(context, HungUpBroadcast.class);
                    intent.putExtra("action", "rejectCall");
                    // getString throws when muid is missing, and that exception leaves the method
                    // before any hang-up broadcast is sent.
                    intent.putExtra("muid", jsonObject.getString("muid"));
                    context.sendBroadcast(intent);

                    // Local broadcasts tell in-app listeners that the call ended; the second one
                    // carries the invite link and Jitsi URL.
                    Intent hangupIntent = new Intent("CALL_HANGUP");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(hangupIntent);

                    Intent videoCallEndIntent = new Intent("video_conference_hungup_intent");
                    videoCallEndIntent.putExtra("invite_link", jsonObject.getString("invite_link"));
                    videoCallEndIntent.putExtra("jitsi_url", jsonObject.optString("jitsi_url"));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(videoCallEndIntent);
                } else if (!ConnectionUtils.INSTANCE.isAppRunning(context)) {
                    ConnectionManager.INSTANCE.onClose();
                }
            } else if (jsonObject.getString("video_call_type").equals(FuguAppConstant.JitsiCallType.REJECT_CONFERENCE.toString())) {
                // Reject is handled exactly like hang-up.
                if (OngoingCallService.NotificationServiceState.INSTANCE.getInviteLink().equals(jsonObject.optString("invite_link"))) {
                    Intent intent = new Intent(context, HungUpBroadcast.class);
                    intent.putExtra("action", "rejectCall");
                    intent.putExtra("muid", jsonObject.getString("muid"));
                    context.sendBroadcast(intent);

                    Intent hangupIntent = new Intent("CALL_HANGUP");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(hangupIntent);

                    Intent videoCallEndIntent = new Intent("video_conference_hungup_intent");
                    videoCallEndIntent.putExtra("invite_link", jsonObject.getString("invite_link"));
                    videoCallEndIntent.putExtra("jitsi_url", jsonObject.optString("jitsi_url"));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(videoCallEndIntent);
                } else if (!ConnectionUtils.INSTANCE.isAppRunning(context)) {
                    ConnectionManager.INSTANCE.onClose();
                }
            } else if (jsonObject.getString("video_call_type").equals(FuguAppConstant.JitsiCallType.START_GROUP_CALL.toString())) {
                // Group calls skip the connection and busy checks and subscribe without
                // unsubscribing first.
                Long channelId = jsonObject.optLong("channel_id");
                ConnectionManager.INSTANCE.initFayeConnection();
                ConnectionManager.INSTANCE.subScribeChannel("/" + CommonData.getUserDetails().getData().getUserChannel());
                ConnectionManager.INSTANCE.subScribeChannel("/" + channelId);
            }
        }
    }

    public int getHippoCallPushIcon() {
        Log.e("in get method", "hippoCallPushIcon = " + hippoCallPushIcon);
        return hippoCallPushIcon;
    }

    public JSONObject getDeviceDetails(Context context) {
        try {
            JSONObject deviceDetails = new JSONObject();
            deviceDetails.put("device_id", UniqueIMEIID.getUniqueIMEIId(context));
            // Device type is always sent as 1.
            deviceDetails.put("device_type", 1);
            deviceDetails.put("app_version", HippoConfig.getInstance().getVersionName());
            // Uses com.sydedex.calling.CommonData, not the imported database CommonData.
            deviceDetails.put("device_details", com.sydedex.calling.CommonData.deviceDetails(context));

            return deviceDetails;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void saveData(String key, String value) {
        authObj.put(key, value);
    }

    /**
     * Returns null for a key that was never saved.
     */
    public String getAuthObj(String key) {
        return authObj.get(key);
    }

    private void sendBusyStatus(JSONObject jsonObject) {
        // Type 1 selects the user-busy conference message.
        sendBusyStatus(jsonObject, 1);
    }

    private void sendBusyStatus(JSONObject jsonObject, int type) {
        try {
            Long userId = CommonData.getUserDetails().getData().getUserId();
            JSONObject data = new JSONObject();
            data.put("is_silent", false);
            // Type 1 sends USER_BUSY_CONFERENCE with message_type 18; any other type sends
            // REJECT_GROUP_CALL with message_type 27.
            if (type == 1) {
                data.put("video_call_type", FuguAppConstant.JitsiCallType.USER_BUSY_CONFERENCE);
                data.put("message_type", 18);
            } else {
                data.put("video_call_type", WebRTCCallConstants.VideoCallType.REJECT_GROUP_CALL);
                data.put("message_type", 27);
            }
            data.put("user_id", userId);
            // channel_id goes into the body as a string, while the publish below reads it as a
            // long.
            data.put("channel_id", jsonObject.optString("channel_id"));
            data.put(WebRTCCallConstants.Companion.getCALL_TYPE(), "VIDEO");
            data.put(WebRTCCallConstants.Companion.getDEVICE_PAYLOAD(), getDeviceDetails(context));
            data.put("invite_link", jsonObject.optString("invite_link"));
            data.put("muid", jsonObject.optString("muid"));
            data.put(WebRTCCallConstants.Companion.getFULL_NAME(), jsonObject.optString("full_name", ""));
            data.put("message", "");
            data.put("is_typing", 0);
            data.put("user_type", 1);
            sendMessage(jsonObject.optLong("channel_id"), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKillStateCallNotification(Context context, JSONObject jsonObject, int resId) {
        try {
            String fullName = jsonObject.optString("last_sent_by_full_name", "");
            // Defaults to AUDIO and is upper-cased, so "video" becomes "VIDEO" and sets the video
            // flag below.
            String callType = jsonObject.optString("call_type", "AUDIO").toUpperCase(Locale.ROOT);
            String inviteLink = jsonObject.optString("invite_link", "");
            // Falls back to the invite link when no jitsi_url is given.
            String jitsiUrl = jsonObject.optString("jitsi_url", inviteLink);
            // A missing channel_id gives -1; a non-numeric one throws, and the catch below then
            // skips the notification and the connection.
            long channelId = Long.parseLong(jsonObject.optString("channel_id", "-1"));
            String muid = jsonObject.optString("muid", "");
            String thumbnail = jsonObject.optString("icon", "");

            // Stored so that a later hang-up or reject payload with the same invite link is
            // matched in onStartConferenceCall.
            OngoingCallService.NotificationServiceState.INSTANCE.setMuid(muid);
            OngoingCallService.NotificationServiceState.INSTANCE.setInviteLink(inviteLink);

            VideoCallModel videoCallModel = new VideoCallModel(channelId, thumbnail, fullName, -1L,
                    -1L, fullName, "", "", "", new ArrayList<String>(),
                    new ArrayList<String>(), WebRTCCallConstants.AcitivityLaunchState.OTHER.toString(), muid,
                    callType, inviteLink, jitsiUrl, "", "", "", false,
                    callType.equals("VIDEO"), callType.equals("AUDIO"), "");

            // Copies the payload through its string form so the puts below leave the caller's
            // object unchanged; the copy is relabelled as an OFFER_CONFERENCE.
            JSONObject dataJson = new JSONObject(jsonObject.toString());
            dataJson.put(WebRTCCallConstants.Companion.getVIDEO_CALL_TYPE(), JitsiCallType.OFFER_CONFERENCE.toString());
            dataJson.put(WebRTCCallConstants.Companion.getFULL_NAME(), fullName);
            dataJson.put(WebRTCCallConstants.Companion.getUSER_THUMBNAIL_IMAGE(), thumbnail);
            dataJson.put("auth0", "");

            new PushReceiver().getInstance().incomingCallNotification(context, dataJson, videoCallModel);

            // The encryptor is built only when none exists yet.
            if (HippoActivityLifecycleCallback.mJsEncryptor == null)
                HippoActivityLifecycleCallback.mJsEncryptor = JsEncryptor.evaluateAllScripts(context);
            ConnectionManager.INSTANCE.initFayeConnection();
            // Subscriptions are skipped when there are no user details, but getData() is still
            // assumed non-null.
            if (CommonData.getUserDetails() != null) {
                ConnectionManager.INSTANCE.subScribeChannel("/" + CommonData.getUserDetails().getData().getUserChannel());
                ConnectionManager.INSTANCE.subScribeChannel("/" + channelId);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller returns normally.
            Log.e(CallConfig.class.getSimpleName(), "showKillStateCallNotification failed", e);
        }
    }
}
