/*
 * Sets the app key on GrowthConfig, starts Growth initialization with the user's details, and
 * answers the Flutter method call exactly once. It answers with success after growthInit is
 * called, or with INIT_ERROR if anything in the try block throws.
 */
package com.evtavo.flutter

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import io.zenrorix.sdk.GrowthConfig

suspend fun initializeZenroRix(
    appKey: String,
    activity: MainActivity,
    firstName: String,
    lastName: String,
    storeId: String,
    email: String,
    phone: String,
    isSurveyNow: Boolean,
    languageCode: String,
    result: MethodChannel.Result
) {
    try {
        GrowthConfig.appKey = appKey
        // Initialize the Growth SDK
        GrowthConfig.growthInit(
            activity = activity,
            firstName = firstName,
            lastName = lastName,
            storeId = storeId,
            email = email,
            phone = phone,
            isSurveyNow = isSurveyNow,
            languageCode = languageCode
        ) { success ->
            // Handle initialization result
            Log.d("ZenroRix", "Initialization result: $success")
        }

        // Sent without waiting on the growthInit callback, whose success value is only logged and
        // never passed back to Flutter.
        result.success("ZenroRix initialized successfully")
    } catch (e: Exception) {
        Log.e("ZenroRix", "Initialization failed", e)
        result.error("INIT_ERROR", "Failed to initialize ZenroRix: ${e.message}", null)
    }
}
