/*
 * Drives the growth SDK's initialization from the Dart side. The reply Dart gets is the same fixed
 * success text whether or not the server accepts the key. The real outcome shows only later:
 * either stored init data with an auth token, or an alert carrying the server's error.
 */
package com.evtavo.flutter

import io.zenrorix.sdk.GrowthConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GrowthFromDartTest {
    private fun init(appKey: String, name: String) = AppHarness.call("initializeZenroRix", mapOf("appKey" to appKey,
        "firstName" to name, "lastName" to "Lee", "storeId" to "s8", "email" to "$name@shop.example", "phone" to "555",
        "isSurveyNow" to false, "languageCode" to "en"))

    @Test
    fun dartInitializesTheGrowthSdkAndTheResultOnlyLogs() {
        AppHarness.launch()
        assertEquals(AppHarness.Reply("success", "ZenroRix initialized successfully"), init("test-growth-key", "Ivy8"))
        // The server round trip finishes after the reply, so this wait allows up to 15000 ms.
        assertTrue(AppHarness.waitUntil(15000) { GrowthConfig.initResponse?.firstname == "Ivy8" && GrowthConfig.authToken != null })
        // An unknown key is refused by the server, yet Dart is answered the same
        assertEquals(AppHarness.Reply("success", "ZenroRix initialized successfully"), init("no-such-key", "Bad8"))
        assertTrue(AppHarness.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // The refusal's HTTP status is shown in the alert text.
        assertEquals("Zenrorix Init Failed: Server Error: 404", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
