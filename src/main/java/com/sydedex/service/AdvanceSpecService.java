/*
 * Runs as a short-lived foreground service that sends one report to the server for each start
 * request and then stops. onCreate registers a low-importance notification channel. onStartCommand
 * first promotes the service to the foreground with a plain notification from
 * generateNotification, then reads a JSON message and four boolean flags from the intent extras
 * into fields. advanceSpecApi turns those fields into request parameters and enqueues the call,
 * and every outcome it handles ends in stopSelf. The fields are shared across start requests, so
 * each start overwrites the flags set by the one before it.
 */
package com.sydedex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.sydedex.HippoConfig;
import com.sydedex.R;
import com.sydedex.database.CommonData;
import com.sydedex.model.AdvanceSpecInfoModel;
import com.sydedex.retrofit.APIError;
import com.sydedex.retrofit.CommonResponse;
import com.sydedex.retrofit.ResponseResolver;
import com.sydedex.retrofit.RestClient;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AdvanceSpecService extends Service {

    /**
     * The same id names the channel created in onCreate and the channel the builder posts to, so
     * the two must stay equal.
     */
    public static final String CHANNEL_ONE_ID = "com.sydedex.ONE";

    /**
     * Holds the message from the last start that carried a messageJson extra, so a start without
     * that extra reuses it; if it was never set, parsing fails and an empty JSON object is used
     * instead.
     */
    private String messageString = "";
    private boolean isCtrSessionTime;
    private boolean isDelivered;
    private boolean isSeenStatus;
    private boolean isPromotionDialog;

    public AdvanceSpecService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ONE_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try{
            // Android 14+ requires a foreground service type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The 10001 id passed here is never posted, because isToShow is false; only
                // startForeground's id 1001 shows the notification.
                startForeground(1001, generateNotification(AdvanceSpecService.this,10001,false), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }else{
                startForeground(1001, generateNotification(AdvanceSpecService.this,10001,false));
            }


            if(intent.getStringExtra("messageJson") != null){
                messageString = intent.getStringExtra("messageJson");
            }

            JSONObject jsonObject;

            // A parse failure falls back to an empty object, so message-derived parameters such as
            // channel_id and open_links are simply left out of the report.
            try {
                jsonObject = new JSONObject(messageString);
            } catch (Exception e){
                jsonObject = new JSONObject();
            }

            // Absent extras read as false; AppLifecycleListener sets only isCtrSessionTime, so its
            // starts report the session time alone.
            isCtrSessionTime = intent.getBooleanExtra("isCtrSessionTime", false);
            isDelivered = intent.getBooleanExtra("isDelivered", false);
            isSeenStatus = intent.getBooleanExtra("isSeenStatus", false);
            isPromotionDialog = intent.getBooleanExtra("isPromotionDialog", false);

            try {

                // startId is passed on so the callbacks stop only this request; an exception here
                // stops the service at once.
                advanceSpecApi(jsonObject, startId);
            }catch (Exception e){
                stopSelf();
            }

        }catch (Exception e){
            // e.g. a sticky restart with a null intent: nothing to report, so leave the foreground
            stopSelf();
        }
        // A sticky restart may bring a null intent, which the outer catch turns into stopSelf.
        return START_STICKY;
    }

    /**
     * en_user_id and app_secret_key are read without a guard, so an exception there skips the call
     * and reaches the catch below.
     */
    private void advanceSpecApi(JSONObject messageData, int startId) {
        try {

            HashMap<String, Object> params = new HashMap<>();

            try {
                params.put("channel_id", messageData.get("channel_id"));
            }catch (Exception ignored){}

            params.put("en_user_id", CommonData.getUserDetails().getData().getEn_user_id());
            params.put("app_secret_key", HippoConfig.getInstance().getAppKey());

            if (isCtrSessionTime) {
                AdvanceSpecInfoModel advanceSpecInfoModel = CommonData.getAdvanceSpecData();
                // Elapsed milliseconds are truncated to whole seconds: with a start of 1,000,000
                // ms and a current time of 1,125,500 ms, the 125,500 ms difference gives 125.
                params.put("ctr_session_time", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - advanceSpecInfoModel.getStart_time_milis()));
                // Resetting the start time to 0 stops AppLifecycleListener, which checks for a
                // start time above 0, from sending the same session again.
                CommonData.saveAdvanceSpecData(new AdvanceSpecInfoModel(0L,""));
            }

            if (isDelivered) {
                params.put("is_delivered", 1);
            }

            if (isSeenStatus) {
                params.put("app_opened_through_push", 1);
            }

            // open_links is added only when the message holds a JSON array under that key;
            // otherwise the report carries the click alone.
            if(isPromotionDialog){
                params.put("is_clicked", 1);

                try {
                    params.put("open_links", messageData.getJSONArray("open_links"));
                }catch (Exception ignored){}
            }


            // The call is asynchronous; both callbacks stop the service so it does not stay in the
            // foreground after the report, unless a later start's report is still running.
            RestClient.getApiInterface().advanceSpecApi(params).enqueue(new ResponseResolver<CommonResponse>() {
                @Override
                public void success(CommonResponse response) {
                    stopSelf(startId);
                }

                @Override
                public void failure(APIError error) {
                    stopSelf(startId);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        // The system calls this when the foreground time limit for the service type runs out, and
        // the service stops then.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopSelf();
    }

    /**
     * Builds a minimal notification titled with the app name on CHANNEL_ONE_ID, posts it only when
     * isToShow is true, and returns null if building throws.
     */
    public Notification generateNotification(Context context, int notificationId, boolean isToShow) {
        try {

            long time = System.currentTimeMillis();

            NotificationManager messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder messageNotificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ONE_ID);

            messageNotificationBuilder.setAutoCancel(false);

            messageNotificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));

            messageNotificationBuilder.setChannelId(CHANNEL_ONE_ID);

            messageNotificationBuilder.setWhen(time);

            Notification notification = messageNotificationBuilder.build();

            if (isToShow)
                messageNotificationManager.notify(notificationId, notification);

            return notification;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
