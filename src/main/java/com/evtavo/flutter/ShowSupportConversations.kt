/*
 * Opens the Hippo conversation list for the activity, passing the "Support" label.
 */
package com.evtavo.flutter

import com.sydedex.HippoConfig

suspend fun showSupportConversations(activity: MainActivity) {
    HippoConfig.getInstance().showConversations(activity, "Support");
}
