/*
 * Builds and posts the incoming-call notification on a high-importance channel. The notification
 * id comes from the call's muid, and all three PendingIntents use it as their request code, so
 * different calls keep separate intents. A repeat of the same call replaces its notification and,
 * through FLAG_UPDATE_CURRENT, refreshes the extras. Answer starts OngoingCallService with the
 * invite link. Reject broadcasts to HungUpBroadcast with the muid, which lets it cancel the same
 * notification.
 */
package com.sydedex.calling.confcall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.sydedex.R
import com.sydedex.calling.CallConfig
import com.sydedex.calling.VideoCallModel
import com.sydedex.calling.WebRTCCallConstants
import org.json.JSONObject

// Shows call pushes that arrive while the socket is down.
class PushReceiver {

    companion object {
        private const val CALL_CHANNEL_ID = "hippo_incoming_call"
        /**
         * Set by the first getInstance call; later calls return that stored object.
         */
        private var instance: PushReceiver? = null

        // One notification per call.
        fun notificationId(muid: String) = muid.hashCode()
    }

    fun getInstance(): PushReceiver = instance ?: this.also { instance = it }

    /**
     * Full-screen incoming-call notification with Answer (OngoingCallService) and Reject
     * (HungUpBroadcast). Tapping it, or the full-screen intent, opens the app.
     */
    fun incomingCallNotification(context: Context, data: JSONObject, model: VideoCallModel) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating the same channel id again on later calls does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CALL_CHANNEL_ID,
                context.getString(R.string.lobby_call_channel), NotificationManager.IMPORTANCE_HIGH))
        }
        val id = notificationId(model.muid)
        // FLAG_IMMUTABLE states the mutability that newer Android versions require for every
        // PendingIntent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val answer = PendingIntent.getService(context, id,
            Intent(context, OngoingCallService::class.java).putExtra("invite_link", model.inviteLink), flags)
        val reject = PendingIntent.getBroadcast(context, id, Intent(context, HungUpBroadcast::class.java)
            .putExtra("action", "rejectCall").putExtra("muid", model.muid), flags)
        // This is null when the package has no launch activity, and the notification then has no
        // tap or full-screen action.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, id, it, flags) }
        val notification = NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(CallConfig().getInstance().hippoCallPushIcon)
            .setContentTitle(data.optString(WebRTCCallConstants.FULL_NAME, model.fullName))
            .setContentText(context.getString(
                if (model.isVideo) R.string.lobby_incoming_video_call else R.string.lobby_incoming_audio_call))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(0, context.getString(R.string.lobby_call_answer), answer)
            .addAction(0, context.getString(R.string.lobby_call_reject), reject)
            .build()
        // Posting again with the same muid replaces the earlier notification instead of adding
        // another.
        manager.notify(id, notification)
    }
}
