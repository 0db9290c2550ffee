/*
 * Tests the login button through WaFlow: it refuses when the messaging app is absent or the app
 * key is empty, and it centres its label when built in code. It also rejects results that do not
 * belong to the session, and NotpBackupStatusChecker reports each pending login once.
 */
package com.sydedex.optless

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View.MeasureSpec
import com.evtavo.flutter.AppHarness
import com.evtavo.flutter.WaFlow
import com.sydedex.database.CommonData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhatsappLoginButtonTest {
    /**
     * Clears the pending timestamp, so one test's pending login is not seen by the next.
     */
    @After
    fun clearPending() = CommonData.clearNotpPendingTimestamp()

    @Test
    fun refusalsReachTheUser() {
        var activity = WaFlow.start(whatsApp = false)
        WaFlow.open().performClick()
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        activity = WaFlow.start()
        CommonData.saveAppKey("")
        val button = WaFlow.open()
        button.performClick()
        // With an empty app key, the tap refuses before starting anything.
        assertEquals("App secret key is missing", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        CommonData.saveAppKey("wa-key")
        // With a key again, the same button starts a link.
        assertNotNull(WaFlow.tap(activity, button))
    }

    @Test
    fun labelIsCentredInAButtonMadeInCode() {
        val button = WhatsappLoginButton(RuntimeEnvironment.getApplication())
        button.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        button.layout(0, 0, 600, 200)
        val label = button.getChildAt(0)
        // 600 × 200 puts the centre at (300, 100), with one pixel of slack each way.
        assertEquals(300f, (label.left + label.right) / 2f, 1f)
        assertEquals(100f, (label.top + label.bottom) / 2f, 1f)
    }

    @Test
    fun aResultWithoutTheSessionsWaIdFails() {
        val activity = WaFlow.start()
        fun answer(code: Int, redirect: String?): String? {
            // Each answer taps the button again and delivers the result to the intent that tap
            // started; the reply is the latest toast.
            val link = WaFlow.tap(activity, WaFlow.open())!!
            shadowOf(activity).receiveResult(link, code, redirect?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
            AppHarness.settle(300)
            return ShadowToast.getTextOfLatestToast()
        }
        // A success whose waId is not the session's counts as a mismatch.
        assertEquals("Session mismatch, please try again", answer(Activity.RESULT_OK, "evtavo://notp?waId=other&status=success"))
        assertEquals("WhatsApp login cancelled", answer(Activity.RESULT_CANCELED, null))
        // A failed status shows its message, decoded.
        assertEquals("User declined", answer(Activity.RESULT_OK, "evtavo://notp?status=failed&message=User%20declined"))
        // None of the three results reached getWhatsappCallback.
        assertEquals(emptyList<Any>(), WaFlow.invoked("getWhatsappCallback"))
    }

    @Test
    fun backupCheckTimesOutOnceAndRunsOneAtATime() {
        WaFlow.start()
        // 5 min + 1 s old is past the limit, and the second check reports nothing more.
        CommonData.saveNotpPendingTimestamp(System.currentTimeMillis() - 5 * 60_000 - 1000)
        NotpBackupStatusChecker.checkPending()
        NotpBackupStatusChecker.checkPending()
        assertEquals(listOf("notp backup check timed out"), WaFlow.invoked("onNotpBackupFailure"))

        val session = AppHarness.serve("/api/notp/getSessionId", JSONObject(mapOf("get_session" to true,
            "redirect_uri" to "evtavo://notp", "app_secret_key" to "wa-key"))).getJSONObject("data")
        WaFlow.confirm(Intent(Intent.ACTION_VIEW, Uri.parse(session.getString("url"))))
        CommonData.saveSessionId(session.getString("session_id"))
        CommonData.saveNotpPendingTimestamp(System.currentTimeMillis())
        NotpBackupStatusChecker.checkPending()
        NotpBackupStatusChecker.checkPending()
        // The pending timestamp drops to 0 once the session is handled; two checks still give one
        // onNotpBackup.
        AppHarness.waitUntil { CommonData.getNotpPendingTimestamp() == 0L }
        AppHarness.settle(300)
        assertEquals(1, WaFlow.invoked("onNotpBackup").size)
    }
}
