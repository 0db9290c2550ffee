/*
 * Forwards the list of channel ids to HippoConfig's push data update.
 */
package com.evtavo.flutter

import com.sydedex.HippoConfig

suspend fun updateHippoPushData(
    channelIdList: ArrayList<String>
) {
    HippoConfig.getInstance().updatePushData(channelIdList);
}
