/*
 * Packs the push fields into a Bundle and hands it to HippoNotificationConfig to handle as a push.
 * Exceptions are logged, not rethrown.
 */
package com.evtavo.flutter

import android.os.Bundle
import android.util.Log
import com.sydedex.HippoNotificationConfig

suspend fun showHippoNotification(activity: MainActivity, isAnnouncementPush: Boolean, channelId: String, message: String) {
    try {
        val data = Bundle()
        data.putBoolean("is_announcement_push", isAnnouncementPush)
        data.putString("channel_id", channelId)
        data.putString("message", message)
        // The same message text goes under both the "message" and "dataMessage" keys.
        data.putString("dataMessage", message)
        HippoNotificationConfig.handleHippoPushNotification(activity, data)
    } catch (e: Exception) {
        Log.e("Hippo Notification Exception", e.toString())
    }
}
