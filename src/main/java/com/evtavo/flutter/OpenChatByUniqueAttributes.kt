/*
 * Builds chat attributes from whichever optional fields are non-empty and opens a Hippo chat with
 * them. Null or empty inputs are skipped rather than set, and any failure is logged and swallowed,
 * so callers get no error back.
 */
package com.evtavo.flutter

import android.app.Activity
import android.content.Context
import android.util.Log
import com.sydedex.ChatByUniqueIdAttributes
import com.sydedex.HippoConfig

suspend fun openChatByUniqueAttributes(

    transactionId: String?,
    vendorId: String?,
    jobId: String?,
    merchantName: String?,
    groupingTags: List<String>?,
    context: Context?
) {
    try {
        val builder = ChatByUniqueIdAttributes.Builder()
        if (!transactionId.isNullOrEmpty()) {
            builder.setTransactionId(transactionId)
        }
        if (!vendorId.isNullOrEmpty()) {
            builder.setUserUniqueKey(vendorId)
        }

        // With both values present, the name is the merchant name, a space, a hash sign and the
        // job id, so "Cafe" and "42" give "Cafe #42". Otherwise it is the merchant name alone, or
        // empty.
        val combinedName = if (!jobId.isNullOrEmpty() && !merchantName.isNullOrEmpty()) {
            "$merchantName #${jobId}"
        } else {
            merchantName ?: ""
        }
        if (combinedName.isNotEmpty()) {
            builder.setChannelName(combinedName)
        }
        val tags = groupingTags?.toMutableList()
        if (!tags.isNullOrEmpty()) {
            builder.setGroupingTags(tags)
        }
        val attributes = builder.build()
        // Falls back to the overload without an Activity if opening with the context fails
        try {
            // A null or non-Activity context throws here, which sends control to the overload
            // without an Activity.
            val activityInstance = context as Activity
            HippoConfig.getInstance().openChatByUniqueId(activityInstance, attributes)
        } catch (e: Exception) {
            HippoConfig.getInstance().openChatByUniqueId(attributes)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "openChatByUniqueAttributes error: ${e.message}")
    }
}
