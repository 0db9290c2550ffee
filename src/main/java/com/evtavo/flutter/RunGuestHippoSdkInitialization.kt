/*
 * Passes guest-user setup straight to MainActivity.initializeHippoSdkForGuestUser. appName and
 * marketPlaceUserId must be non-null, or !! throws NullPointerException before the call.
 */
package com.evtavo.flutter

suspend fun runGuestHippoSdkInitialization(
    activity: MainActivity,
    deviceToken: String,
    appKey: String,
    appType: String,
    language: String,
    appName: String?,
    marketPlaceUserId: Int?
) {
    activity.initializeHippoSdkForGuestUser(
        deviceToken = deviceToken,
        appKey = appKey,
        appType = appType,
        language = language,
        appName = appName!!,
        marketPlaceUserId = marketPlaceUserId!!
    )
}
