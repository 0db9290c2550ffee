/*
 * Passes signed-in user setup, keyed by userUniqueKey, straight to
 * MainActivity.initializeHippoSdk. appName and marketPlaceUserId must be non-null, because !!
 * throws NullPointerException on null before the call.
 */
package com.evtavo.flutter

suspend fun runHippoSdkInitialization(
    activity: MainActivity,
    userUniqueKey: String,
    appType: String,
    deviceToken: String,
    appKey: String,
    language: String,
    appName: String?,
    marketPlaceUserId: Int?
) {
    activity.initializeHippoSdk(
        userUniqueKey = userUniqueKey,
        appType = appType,
        deviceToken = deviceToken,
        appKey = appKey,
        language = language,
        appName = appName!!,
        marketPlaceUserId = marketPlaceUserId!!
    )
}
