/*
 * The SDK's singleton front. init stores the settings in CommonData, keeps the application
 * context, registers lifecycle callbacks once, and registers the user with putUserDetails. A
 * successful answer saves the user details, then starts the socket and subscribes the user's
 * channel. openChatByUniqueId builds its request from the stored app key and user details and
 * opens FuguChatActivity on the returned channel. clearHippoData undoes the stored state and the
 * connection. Calls that start screens without an activity need init (or clearHippoData) to have
 * run first, because context is null until then.
 */
package com.sydedex;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.sydedex.activity.FuguChannelsActivity;
import com.sydedex.activity.FuguChatActivity;
import com.sydedex.activity.HippoActivityLifecycleCallback;
import com.sydedex.database.CommonData;
import com.sydedex.model.CreateConversationResponse;
import com.sydedex.model.FuguConversation;
import com.sydedex.model.UserResponse;
import com.sydedex.retrofit.APIError;
import com.sydedex.retrofit.ResponseResolver;
import com.sydedex.retrofit.RestClient;
import com.sydedex.service.AppLifecycleListener;
import com.sydedex.utils.UniqueIMEIID;

import faye.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entry point of the chat SDK: keeps the application context, registers the user and opens the
 * SDK's screens.
 */
public class HippoConfig {

    private static final String TAG = "HippoConfig";
    // Upload size limit, 100 MB
    private static final long MAX_SIZE = 100L * 1024 * 1024;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static HippoConfig instance;

    /**
     * The application context, taken from init or, if init never ran, from clearHippoData's
     * activity. It is null before either runs.
     */
    private Context context;
    /**
     * CampaignActivity reads this for its title and empty text. It stays null until it is set, and
     * then defaults are used.
     */
    private MobileCampaignBuilder campaignBuilder;
    /**
     * Makes repeated init calls, such as a guest start followed by a user start, register the
     * lifecycle callbacks and the observer only once.
     */
    private boolean callbacksRegistered;

    public static HippoConfig getInstance() {
        if (instance == null) {
            instance = new HippoConfig();
        }
        return instance;
    }

    /**
     * Stores the settings, registers the user (a guest when userUniqueKey is null) and, with the
     * user details saved, connects the socket and subscribes the user's channel.
     */
    public void init(Application app, String appKey, String appType, String userUniqueKey, String deviceToken,
                     String language, String appName, int marketPlaceUserId) {
        // Keeping the application context instead of an activity means the singleton never holds a
        // screen.
        context = app.getApplicationContext();
        CommonData.saveAppKey(appKey);
        CommonData.saveAppType(appType);
        CommonData.saveUserUniqueKey(userUniqueKey);
        CommonData.saveDeviceToken(deviceToken);
        CommonData.saveLanguage(language);

        if (!callbacksRegistered) {
            callbacksRegistered = true;
            app.registerActivityLifecycleCallbacks(new HippoActivityLifecycleCallback());
            // Lifecycle observers may only be added on the main thread
            Runnable observe = () -> ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener(context));
            // When called off the main thread, the observer is posted, so it is added only after
            // init has returned.
            if (Looper.myLooper() == Looper.getMainLooper()) observe.run();
            else new Handler(Looper.getMainLooper()).post(observe);
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("app_secret_key", appKey);
        params.put("app_type", appType);
        // isEmpty covers both null and "", so a guest or an empty key sends no user_unique_key.
        // The other values are put in even when they are null.
        if (!TextUtils.isEmpty(userUniqueKey)) params.put("user_unique_key", userUniqueKey);
        params.put("device_token", deviceToken);
        params.put("device_id", UniqueIMEIID.getUniqueIMEIId(context));
        params.put("lang", language);
        params.put("app_name", appName);
        params.put("marketplace_user_id", marketPlaceUserId);

        // enqueue is asynchronous, so init returns before the server answers.
        RestClient.getApiInterface().putUserDetails(params).enqueue(new ResponseResolver<UserResponse>() {
            @Override
            public void success(UserResponse userResponse) {
                CommonData.saveUserDetails(userResponse);
                // The socket starts only after a successful registration, once the details are
                // saved.
                ConnectionManager.INSTANCE.initFayeConnection();
                if (userResponse.getData() != null) {
                    // The path is "/" followed by the user channel; for example, channel "abc"
                    // becomes "/abc".
                    ConnectionManager.INSTANCE.subScribeChannel("/" + userResponse.getData().getUserChannel());
                }
            }

            @Override
            public void failure(APIError error) {
                // Only logged. Nothing is retried, and the socket is not started; only the
                // settings stored above remain.
                Log.e(TAG, "putUserDetails failed: " + error);
            }
        });
    }

    public void openChatByUniqueId(ChatByUniqueIdAttributes attributes) {
        // Without an activity, ResponseResolver gets false for both flags and the chat starts from
        // the kept context.
        openChatByUniqueId(null, attributes);
    }

    /**
     * Asks the server for the channel of these attributes (created when new) and opens its chat.
     * Without an activity the chat starts from the kept context in a new task.
     */
    public void openChatByUniqueId(Activity activity, ChatByUniqueIdAttributes attributes) {
        HashMap<String, Object> params = new HashMap<>();
        // Before init this is "".
        params.put("app_secret_key", getAppKey());
        UserResponse user = CommonData.getUserDetails();
        // en_user_id is sent only once a registration has saved user details.
        if (user != null && user.getData() != null) params.put("en_user_id", user.getData().getEn_user_id());
        putIfSet(params, "transaction_id", attributes.getTransactionId());
        putIfSet(params, "user_unique_key", attributes.getUserUniqueKey());
        putIfSet(params, "other_user_unique_key", attributes.getOtherUserUniqueKeys());
        putIfSet(params, "channel_name", attributes.getChannelName());
        putIfSet(params, "grouping_tags", attributes.getGroupingTags());
        putIfSet(params, "tags", attributes.getTags());
        params.put("insert_bot_id", attributes.isInsertBotId());
        params.put("skip_bot", attributes.isSkipBot());
        params.put("single_channel_transaction_id", attributes.isSingleChannelTransactionId());

        // Both flags passed to ResponseResolver are true only when there is an activity.
        boolean withUi = activity != null;
        RestClient.getApiInterface().createConversation(params).enqueue(new ResponseResolver<CreateConversationResponse>(activity, withUi, withUi) {
            @Override
            public void success(CreateConversationResponse response) {
                FuguConversation conversation = response.getData();
                // A reply with no data or no channel id is logged and opens nothing.
                if (conversation == null || conversation.getChannelId() == null) {
                    Log.e(TAG, "createConversation returned no channel");
                    return;
                }
                // The channel id goes in as a long, the same type that FuguChannelsActivity and
                // HippoNotificationConfig put.
                Intent intent = new Intent(activity != null ? activity : context, FuguChatActivity.class)
                        .putExtra("channel_id", conversation.getChannelId().longValue())
                        .putExtra("channel_name", conversation.getChannelName());
                start(activity, intent);
            }

            @Override
            public void failure(APIError error) {
                Log.e(TAG, "createConversation failed: " + error);
            }
        });
    }

    /**
     * Only null is skipped; an empty list is still sent.
     */
    private static void putIfSet(HashMap<String, Object> params, String key, Object value) {
        if (value != null) params.put(key, value);
    }

    // From an activity as usual; from the kept context in a new task
    private void start(Activity activity, Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Android refuses to start an activity from a non-activity context without this flag.
            // If context is still null, this line throws.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void showConversations(Activity activity, String title) {
        // FuguChannelsActivity shows the title extra as its header.
        activity.startActivity(new Intent(activity, FuguChannelsActivity.class).putExtra("title", title));
    }

    public void updateLanguage(String language) {
        CommonData.saveLanguage(language);
        // The language is saved first and then sent over the socket.
        ConnectionManager.INSTANCE.updateLang(language);
    }

    /** Marks these channels as having unread pushes; opening a chat clears its mark. */
    public void updatePushData(ArrayList<String> channelIds) {
        // FuguChannelsActivity matches these against each conversation's channelId in string form.
        CommonData.saveUnreadChannels(channelIds);
    }

    /**
     * Logout: drops the stored SDK data, closes the socket and removes the notifications the SDK
     * posted (those on its "com.sydedex.*" and "hippo_*" channels).
     */
    public static void clearHippoData(Activity activity) {
        HippoConfig config = getInstance();
        // Fills context when init never ran, so later getContext calls still return one.
        if (config.context == null) config.context = activity.getApplicationContext();
        CommonData.clearData();
        ConnectionManager.INSTANCE.onClose();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists only the notifications this app has posted.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            String channelId = notification.getNotification().getChannelId();
            // This is a plain prefix test. For example, "hippo_chat" and "hippochat" are
            // cancelled, "orders" is kept, and a notification with no channel is kept.
            if (channelId != null && (channelId.startsWith("com.sydedex") || channelId.startsWith("hippo"))) {
                // A notification is identified by both its tag and its id, so both are passed.
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes. The L suffix keeps the multiplication in long.
     */
    public static long getMaxSize() {
        return MAX_SIZE;
    }

    public MobileCampaignBuilder getCampaignBuilder() {
        return campaignBuilder;
    }

    public void setCampaignBuilder(MobileCampaignBuilder campaignBuilder) {
        this.campaignBuilder = campaignBuilder;
    }

    /** The app secret key; "" before init. */
    public String getAppKey() {
        String appKey = CommonData.getAppKey();
        return appKey == null ? "" : appKey;
    }

    public Context getContext() {
        return context;
    }

    public String getVersionName() {
        try {
            // Any failure, including a null context before init, returns "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
