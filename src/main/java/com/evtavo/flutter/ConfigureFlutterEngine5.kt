/*
 * Builds chat attributes from a transaction id, vendor key, channel name and an optional tag list,
 * then opens that chat from the given activity through the shared HippoConfig instance.
 */
package com.evtavo.flutter

import android.util.Log
import com.sydedex.ChatByUniqueIdAttributes
import com.sydedex.HippoConfig

suspend fun configureFlutterEngine5(transactionId: String,vendorId: String,msg: String?,list: List<Any?>?,activity: MainActivity){
    val chatByUserIdAtt = ChatByUniqueIdAttributes.Builder().apply {
        setTransactionId(transactionId)
        setUserUniqueKey(vendorId)
        setChannelName(msg)
        // A null list leaves grouping tags unset; otherwise only String items are kept, so ["a",
        // 3, null] becomes ["a"], and 3 and null are each logged.
        if (list != null) {
            val javaList: MutableList<Any?> = mutableListOf()
            for (item in list) {
                if (item is String) {
                    javaList.add(item)
                } else {
                    // Handle items that are not Strings
                    Log.e("KotlinToJava","Non-string item found in Kotlin list: $item")
                }
            }
            setGroupingTags(javaList)
            Log.e("KotlinToJava","list: $javaList")
        }
    }.build()
    HippoConfig.getInstance().openChatByUniqueId(activity,chatByUserIdAtt)

}
