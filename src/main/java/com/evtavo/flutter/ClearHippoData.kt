/*
 * Delegates clearing Hippo data for the given activity to HippoConfig.
 */
package com.evtavo.flutter

import com.sydedex.HippoConfig

suspend fun clearHippoData(activity: MainActivity) {
    HippoConfig.clearHippoData(activity)
}
