/*
 * Hands an empty Bundle to HippoNotificationConfig's push-notification handler; any Exception it
 * throws is caught and logged instead of reaching the caller.
 */
package com.evtavo.flutter

import android.os.Bundle
import android.util.Log
import com.sydedex.HippoNotificationConfig

suspend fun configureFlutterEngine9(activity: MainActivity){
    try {
        val bundle: Bundle = Bundle()
        HippoNotificationConfig.handleHippoPushNotification(activity, bundle)
    } catch (e: Exception) {
        Log.e("Hippo Notification Exception", e.toString())
    }
}
