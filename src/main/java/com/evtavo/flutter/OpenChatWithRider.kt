/*
 * Opens a Hippo chat between the vendor and a driver, tagged Customer Support and Tookan, with the
 * agent's name as the channel name. Errors are logged and swallowed.
 */
package com.evtavo.flutter

import android.app.Activity
import android.content.Context
import android.util.Log
import com.sydedex.ChatByUniqueIdAttributes
import com.sydedex.HippoConfig

suspend fun openChatWithRider(
    agentId: String?,
    jobId: String?,
    vendorId: String?,
    agentName: String?,
    context: Context?
) {
    try {
        val tags = ArrayList<String?>();
        tags.add("Customer Support")
        tags.add("Tookan")

        val otherUserUniqueKeys: MutableList<String?> = ArrayList<String?>()
        otherUserUniqueKeys.add("driver${agentId}")

        // Null ids are concatenated as the text "null". For example, jobId "7" and agentId "3"
        // give transaction id "7_driver3" and other-user key "driver3".
        val builder = ChatByUniqueIdAttributes.Builder()
            .setTransactionId(jobId + "_driver" + agentId)
            .setUserUniqueKey(vendorId)
            .setOtherUserUniqueKeys(otherUserUniqueKeys)
            .setChannelName(agentName)
            .setTags(tags)
        val attributes = builder.build()
        // Falls back to the overload without an Activity if opening with the context fails
        try {
            // A null or non-Activity context throws here and falls back to the overload without an
            // Activity.
            val activityInstance = context as Activity
            HippoConfig.getInstance().openChatByUniqueId(activityInstance, attributes);
        } catch (e: Exception) {
            HippoConfig.getInstance().openChatByUniqueId(attributes);
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "openChatByUniqueAttributes error: ${e.message}")
    }
}
