/*
 * Turns Firebase Cloud Messaging data into notifications that open MainActivity. When push_source
 * is "FUGU", the payload is read as JSON. It comes from the message field if that parses as an
 * object, otherwise from the whole data map. Chat pushes carrying a chat_transaction_id are also
 * broadcast locally and, while the app is in the background, saved to shared preferences before
 * sendHippoPush shows them. Every other message is a job push, whose fields are parsed and posted
 * to the main thread for makeNotification. Both builders recreate channel default_01 before
 * notifying, and clearNotification relies on onCreate having set mNotificationManager.
 */
package com.evtavo.flutter

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Random

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseService : FirebaseMessagingService() {
    private val TAG = "MyFMService"
    /**
     * Action of the local broadcast sent by notifyFlutterHippoForeground; a receiver must register
     * for this exact string to get chat pushes.
     */
    private val HIPPO_FOREGROUND_BROADCAST = "com.evtavo.flutter.HIPPO_FOREGROUND_PUSH"
    private val HIPPO_PREFS = "hippo_push_prefs"
    /**
     * Preference file and key for the single pending chat payload; each save overwrites the
     * previous one, so only the latest background chat push is kept.
     */
    private val HIPPO_PENDING_PAYLOAD = "hippo_pending_payload"
    /**
     * Set in onCreate and reassigned before each notify; because it is lateinit, clearNotification
     * throws if it runs before onCreate.
     */
    private lateinit var mNotificationManager: NotificationManager
    private val DEFAULT_CHANNEL_ID: String = "default_01"
    /**
     * Used as the channel's vibration pattern on both paths; Android reads the values as
     * alternating off and on durations in milliseconds, starting with a 100 ms wait.
     */
    private val NOTIFICATION_VIBRATION_PATTERN = longArrayOf(
        100, 200, 300, 400, 500,
        400, 300, 200, 400
    )
    private var handlerOs = Handler()

    override fun onCreate() {
        super.onCreate()
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    }

    /**
     * Only logs the event; the token itself is neither logged nor stored here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "New Token received")
    }

    private val TAG_ID = "MyFirebaseIIDService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "FCM remoteMessage $remoteMessage")
        Log.d(TAG, "FCM Message Id: " + remoteMessage.messageId)
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.notification)
        Log.d(TAG, "FCM ListingData Message: " + remoteMessage.data)

        val data = remoteMessage.data
        var IsAnnouncementPushFlag = false

        // Stays empty unless an announcement push supplies channel_id.
        var channelId = ""
        // Only an exact, case-sensitive "FUGU" takes the chat and announcement path; any other
        // value, or a missing push_source, falls to the job path below.
        if (remoteMessage.data.containsKey("push_source") && remoteMessage.data["push_source"] != null
            && remoteMessage.data["push_source"] == "FUGU"
        ) {
            var jsonObject: JSONObject?
            try {
                // Example: message = {"chat_transaction_id":"42","title":"Hi"} parses, so the
                // inner object is used. Plain text or no message field fails isJSONValid, so the
                // flat data map is wrapped instead, and there every value is a string.
                if (isJSONValid(data["message"])) {
                    jsonObject = JSONObject(data["message"].toString())
                } else {
                    jsonObject = JSONObject(data as Map<*, *>?)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                // With a null object neither branch below runs, so nothing is shown.
                jsonObject = null
            }
            try {
                val notificationIntent = Intent(this, MainActivity::class.java)
                // Chat push, chosen by chat_transaction_id alone. optString and optInt fall back
                // to "" and 0, and optInt also accepts a numeric string, so chat_type "2" from the
                // flat data map becomes 2.
                if (jsonObject != null && jsonObject.has("chat_transaction_id")) {
                    val chatTransactionId = jsonObject.getString("chat_transaction_id")
                    val title = jsonObject.optString("title", "")
                    val senderName = jsonObject.optString("last_sent_by_full_name", "")
                    val label = jsonObject.optString("label", "")
                    val chatType = jsonObject.optInt("chat_type", 0)

                    notificationIntent.putExtra("chat_transaction_id", chatTransactionId)
                    notificationIntent.putExtra("title", title)
                    notificationIntent.putExtra("last_sent_by_full_name", senderName)
                    notificationIntent.putExtra("label", label)
                    notificationIntent.putExtra("push_message", true)
                    notificationIntent.putExtra("chat_type", chatType)
                    // getString throws when the inner message JSON lacks push_source; the catch
                    // below then drops the push with nothing shown. From the flat data map the
                    // value is always "FUGU".
                    notificationIntent.putExtra("push_source", jsonObject.getString("push_source"))
                    // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity on
                    // top instead of creating a new instance; NEW_TASK is needed because the start
                    // comes from a service.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    val appInBackground = isAppIsInBackground(applicationContext)
                    // When the app is in front, the intent also gets the MAIN action and LAUNCHER
                    // category, the same shape as a launcher start.
                    if (!appInBackground) {
                        notificationIntent.action = Intent.ACTION_MAIN
                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    }
                    // The broadcast goes out before the notification is built; it repeats the
                    // intent's extras and adds channel_id, message and the background state.
                    notifyFlutterHippoForeground(
                        chatTransactionId,
                        jsonObject.optString("channel_id", ""),
                        title,
                        senderName,
                        label,
                        jsonObject.optString("message", ""),
                        jsonObject.optInt("chat_type", 0),
                        appInBackground
                    )
                    sendHippoPush(applicationContext, jsonObject.optString("title", ""), jsonObject.optString("message", ""), notificationIntent)
                } else if (jsonObject != null) {
                    // Announcement extras are added only when is_announcement_push is present, and
                    // channel_id stays "" when absent. Other objects without chat_transaction_id
                    // still get FROM_PUSH and a notification.
                    if (jsonObject.has("is_announcement_push")) {
                        if (jsonObject.has("channel_id")) {
                            channelId = jsonObject.getString("channel_id")
                        }
                        IsAnnouncementPushFlag = true
                    }
                    if (IsAnnouncementPushFlag) {
                        notificationIntent.putExtra("IS_SHOW_ANNOUNCEMENTS_SECTION", 1)
                        notificationIntent.putExtra("channel_id", channelId)
                    }
                    notificationIntent.putExtra("FROM_PUSH", 1)
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    if (!isAppIsInBackground(applicationContext)) {
                        notificationIntent.action = Intent.ACTION_MAIN
                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    }
                    // Unlike the chat branch, getString throws when title or message is missing,
                    // and the catch below drops the push.
                    sendHippoPush(
                        applicationContext,
                        jsonObject.getString("title"),
                        jsonObject.getString("message"),
                        notificationIntent
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            try {
                // A missing key becomes the string "null", and the toInt calls below then throw.
                // job_status and flag must be integer strings, or the push is dropped (logged).
                val type = remoteMessage.data["job_status"].toString()
                // Defaults to "0" when job_id is missing or empty, and that value is what ends up
                // in the job_id extra.
                var channelID = "0"
                if (remoteMessage.data["job_id"] != null) {
                    val jobId = remoteMessage.data["job_id"].toString()
                    if (jobId.length != 0) channelID = jobId
                }
                val flag = remoteMessage.data["flag"].toString()
                val title = remoteMessage.data["title"].toString()
                val message = remoteMessage.data["message"].toString()
                val pushID = remoteMessage.data["push_id"].toString()
                // pushID is passed through unparsed; makeNotification converts it later and logs
                // its own failures.
                handlePush(channelID, title, message, flag.toInt(), type.toInt(), pushID)
            } catch (e: Exception) {
                Log.e(TAG, "job push dropped", e)
            }
        }
    }

    private fun notifyFlutterHippoForeground(
        chatTransactionId: String,
        channelId: String?,
        title: String?,
        senderName: String?,
        label: String?,
        message: String?,
        chatType: Int,
        appInBackground: Boolean
    ) {
        // Mirrors the chat extras for in-app listeners; null strings become "", and the text is
        // sent under both message and new_message.
        val broadcastIntent = Intent(HIPPO_FOREGROUND_BROADCAST)
        broadcastIntent.putExtra("push_source", "FUGU")
        broadcastIntent.putExtra("chat_transaction_id", chatTransactionId)
        broadcastIntent.putExtra("channel_id", channelId ?: "")
        broadcastIntent.putExtra("title", title ?: "")
        broadcastIntent.putExtra("last_sent_by_full_name", senderName ?: "")
        broadcastIntent.putExtra("label", label ?: "")
        broadcastIntent.putExtra("message", message ?: "")
        broadcastIntent.putExtra("new_message", message ?: "")
        broadcastIntent.putExtra("chat_type", chatType)
        broadcastIntent.putExtra("push_message", true)
        broadcastIntent.putExtra("app_in_background", appInBackground)
        // Saved before the broadcast, so the stored copy exists even when no receiver is
        // registered while the app is in the background.
        if (appInBackground) {
            persistPendingHippoPayload(
                chatTransactionId,
                channelId,
                title,
                senderName,
                label,
                message,
                chatType
            )
        }
        // LocalBroadcastManager delivers only inside this process, to receivers registered with
        // the same manager instance.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun persistPendingHippoPayload(
        chatTransactionId: String,
        channelId: String?,
        title: String?,
        senderName: String?,
        label: String?,
        message: String?,
        chatType: Int
    ) {
        // Same fields as the broadcast except app_in_background, stored as one JSON string.
        val payload = JSONObject().apply {
            put("push_source", "FUGU")
            put("chat_transaction_id", chatTransactionId)
            put("channel_id", channelId ?: "")
            put("title", title ?: "")
            put("last_sent_by_full_name", senderName ?: "")
            put("label", label ?: "")
            put("message", message ?: "")
            put("new_message", message ?: "")
            put("chat_type", chatType)
            put("push_message", true)
        }
        // apply writes asynchronously, so this returns before the value reaches disk.
        getSharedPreferences(HIPPO_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(HIPPO_PENDING_PAYLOAD, payload.toString())
            .apply()
    }
    fun handlePush(
        jobID: String, title: String,
        message: String, flag: Int, jobStatus: Int, pushID: String
    ) {
        // Posts to the main thread and returns at once; makeNotification runs later, so its
        // failures are logged there and never reach onMessageReceived.
        Handler(Looper.getMainLooper()).post {
            makeNotification(applicationContext,jobID, title,
                message, flag,jobStatus,pushID)
        }
    }

    protected fun makeNotification(
        context: Context,
        jobID: String,
        title: String,
        message: String,
        flag:Int,
        jobStatus:Int,
        pushID: String
    ) {
        try {
            val intent: Intent
            val pendingIntent: PendingIntent
            val channelName: CharSequence = "yelo_channel_name"
            val channelDescription = "Latest Updates"
            val style = NotificationCompat.BigTextStyle()
                .bigText(message)

            // Example: with the app in front, from is "1" and the intent gets MAIN and LAUNCHER;
            // in the background, from is "notification" and neither is added.
            val appInBackground = isAppIsInBackground(applicationContext)
            intent = Intent(context, MainActivity::class.java)

            Log.d(TAG, "FCM remoteMessage : jobID - $jobID")
            intent.putExtra("job_id", jobID)
            if (appInBackground) {
                intent.putExtra("from", "notification")
            }
            else {
                intent.putExtra("from", "1")
            }
            intent.putExtra("pushID", pushID)
            // flag and jobStatus travel as strings, so flag 3 arrives as "3" and must be read back
            // as a string extra.
            intent.putExtra("flag", flag.toString())
            intent.putExtra("jobStatus", jobStatus.toString())
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if(!appInBackground) {
                intent.setAction(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
            }

            // Android S and later require an explicit mutability flag. The request code is the
            // notification id, so each notification keeps its own extras.
            pendingIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                PendingIntent.getActivity(this, pushID.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE);
            }else{
                PendingIntent.getActivity(this,pushID.toInt(),intent,PendingIntent.FLAG_UPDATE_CURRENT)
            }

            mNotificationManager =
                context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Recreating an existing channel leaves its importance, lights and vibration as first
            // set; only name and description can change.
            val notificationChannel = NotificationChannel(DEFAULT_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = channelDescription
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = NOTIFICATION_VIBRATION_PATTERN
            mNotificationManager.createNotificationChannel(notificationChannel)

            val builder = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.launcher_icon))
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText("" + message)
                .setAutoCancel(true)
                .setStyle(style)


            // These settings matter only below Android 8, where channels do not exist; there the
            // DEFAULT_SOUND and DEFAULT_VIBRATE flags take the system defaults over the explicit
            // sound and pattern.
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setVibrate(longArrayOf(1000, 1000))
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            builder.setContentIntent(pendingIntent)
            // The id comes from pushID, so a repeated pushID replaces the earlier notification. A
            // non-numeric pushID throws, and the catch logs it and leaves nothing shown.
            mNotificationManager.notify(pushID.toInt(), builder.build())
        }
        catch (e: Exception) {
            Log.e(TAG, "job notification not shown", e)
        }
    }

    /**
     * Builds the same notification as makeNotification, but uses a random id instead of pushID and
     * has no try/catch of its own.
     */
    private fun sendHippoPush(
        context: Context, title: String?,
        message: String, intent: Intent
    ) {
        val style = NotificationCompat.BigTextStyle().bigText(message)
        // nextInt(8779) yields 0..8778, so ids fall in 1222..10000. The id is also the request
        // code, so each notification keeps its own extras; a repeated id replaces that one.
        val notificationId = Random().nextInt(8779) + 1222
        val pendingIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE);
        }else{
            PendingIntent.getActivity(this,notificationId,intent,PendingIntent.FLAG_UPDATE_CURRENT)
        }
        mNotificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val channelName: CharSequence = "yelo_channel_name"
        val channelDescription = "Latest Updates"

        val notificationChannel = NotificationChannel(DEFAULT_CHANNEL_ID, channelName,
            NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.description = channelDescription
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = NOTIFICATION_VIBRATION_PATTERN
        mNotificationManager.createNotificationChannel(notificationChannel)

        val builder = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.launcher_icon))
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText("" + message)
            .setAutoCancel(true)
            .setStyle(style)


        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setVibrate(longArrayOf(1000, 1000))
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        builder.setContentIntent(pendingIntent)
        mNotificationManager.notify(notificationId, builder.build())
    }


    /**
     * Returns false only when some process at foreground importance lists this package; the loop
     * keeps scanning after a match. A visible but not foreground process still counts as
     * background.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        for (processInfo in runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (activeProcess in processInfo.pkgList) {
                    if (activeProcess == context.packageName) {
                        isInBackground = false
                    }
                }
            }
        }
        return isInBackground
    }

    /**
     * Cancels every notification this app has posted, from either path.
     */
    fun clearNotification() {
        mNotificationManager.cancelAll()
    }

    /**
     * Runs 7000 ms with a tick every 1000 ms, logging the time left, then cancels all
     * notifications when it finishes.
     */
    private fun dismissNotificationDelay() {
        val timer: CountDownTimer = object : CountDownTimer(7000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e("TICK", "" + millisUntilFinished)
            }

            override fun onFinish() {
                Log.e(TAG, "finished")
                clearNotification()
            }
        }

        timer.start()
    }

    /**
     * Accepts only text that parses as a JSON object; an array such as [1,2], plain text or any
     * other parse failure returns false, because every exception is caught.
     */
    fun isJSONValid(test: String?): Boolean {
        try {
            JSONObject(test)
        } catch (ex: Exception) {
            return false
        }

        return true
    }
}
