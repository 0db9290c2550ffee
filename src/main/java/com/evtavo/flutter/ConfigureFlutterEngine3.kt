/*
 * Reads the announcementKey and noAnnouncementKey arguments from a Flutter method call, builds a
 * campaign configuration from them, stores it on the shared HippoConfig instance and then opens
 * CampaignActivity from the given activity.
 */
package com.evtavo.flutter

import android.content.Intent
import com.sydedex.HippoConfig
import com.sydedex.MobileCampaignBuilder
import com.sydedex.activity.CampaignActivity
import io.flutter.plugin.common.MethodCall

suspend fun configureFlutterEngine3(call: MethodCall, activity: MainActivity){
    // argument returns null when the key is missing, so either text can reach the builder as null.
    val announcementKey = call.argument<String>("announcementKey")
    val noAnnouncementKey=call.argument<String>("noAnnouncementKey")
    val campaignBuilder = MobileCampaignBuilder.Builder().apply {
        setNotificationTitle(announcementKey)
        setEmptyNotificationText(noAnnouncementKey)
    }
    HippoConfig.getInstance().campaignBuilder = campaignBuilder.build()
    val intent = Intent(activity, CampaignActivity::class.java)
    activity.startActivity(intent)
}
