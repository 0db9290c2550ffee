/*
 * Opens a chat for the given user key through the shared HippoConfig instance, with the bot-id and
 * single-channel-transaction flags on and bot skipping off.
 */
package com.evtavo.flutter

import com.sydedex.ChatByUniqueIdAttributes
import com.sydedex.HippoConfig

suspend fun configureFlutterEngine4(userUniqueKey: String){
    val chatByUserIdAtt = ChatByUniqueIdAttributes.Builder().apply {
        setUserUniqueKey(userUniqueKey)
        setInsertBotId(true)
        skipBot(false)
        setSingleChannelTransactionId(true)
    }.build()
    HippoConfig.getInstance().openChatByUniqueId(chatByUserIdAtt)
}
