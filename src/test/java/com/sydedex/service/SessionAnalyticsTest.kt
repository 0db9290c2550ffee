/*
 * Checks that a push session is timed and reported once through AdvanceSpecService under
 * Robolectric. Showing a push stamps a start time in CommonData. Moving ProcessLifecycleOwner to
 * the background starts the service. The service runs in the foreground, posts ctr_session_time
 * with the channel, resets the start time to 0 and stops itself. reports reads
 * /api/apps/advanceSpec back through AppHarness, keeping only the entries of the user signed in
 * for the test.
 */
package com.sydedex.service

import android.app.NotificationManager
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.evtavo.flutter.AppHarness
import com.sydedex.database.CommonData
import com.sydedex.model.AdvanceSpecInfoModel
import faye.ConnectionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionAnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun signIn(userKey: String): String {
        AppHarness.signIn("k8", userKey)
        return CommonData.getUserDetails().data.en_user_id
    }

    // The app goes to the background as ProcessLifecycleOwner reports it; the service started then
    private fun toBackground() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
        // Resuming first puts the registry at RESUMED, so ON_STOP then moves it down to CREATED
        // and its observers see the stop.
        handleLifecycleEvent(Event.ON_RESUME)
        handleLifecycleEvent(Event.ON_STOP)
        // Gives the intent of a started service, or null when going to the background started
        // none.
        shadowOf(app).nextStartedService
    }

    private fun reports(user: String) = AppHarness.serve("/api/apps/advanceSpec").getJSONArray("data")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.filter { it.optString("en_user_id") == user }

    @Test
    fun openedPushSessionIsReportedWhenTheAppGoesToTheBackground() {
        // The nanoTime suffix makes a new user each run, so reports sees only this test's entries.
        val user = signIn("i8-session-${System.nanoTime()}")
        AppHarness.call("showHippoNotification", mapOf("isAnnouncementPush" to false, "channelId" to "24", "message" to "{}"))
        assertTrue(CommonData.getAdvanceSpecData().start_time_milis > 0)
        // Clears the services started so far, so toBackground returns only the one the background
        // move starts.
        shadowOf(app).clearStartedServices()
        val intent = toBackground()
        val service = Robolectric.buildService(AdvanceSpecService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(AdvanceSpecService.CHANNEL_ONE_ID))
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        AppHarness.settle(2000)
        // The channelId sent as the text "24" comes back as a numeric channel_id of 24.
        assertTrue(AppHarness.waitUntil(15000) { reports(user).any { it.has("ctr_session_time") && it.optInt("channel_id") == 24 } })
        assertTrue(shadowOf(service).isStoppedBySelf)
        ConnectionManager.onClose()
    }

    @Test
    fun sessionIsSentOnceAndTheServiceStopsOnFailure() {
        val user = signIn("i8-reset-${System.nanoTime()}")
        CommonData.saveAdvanceSpecData(AdvanceSpecInfoModel(System.currentTimeMillis() - 90_200, JSONObject().put("channel_id", 5).toString()))
        Robolectric.buildService(AdvanceSpecService::class.java, toBackground()).create().startCommand(0, 1)
        assertTrue(AppHarness.waitUntil(15000) { reports(user).isNotEmpty() })
        // The session began 90.2 s before the start, so the report holds 90 seconds, or 91 if the
        // service measured it a little later.
        assertTrue(reports(user).single().getLong("ctr_session_time") in 90..91)
        assertEquals(0, CommonData.getAdvanceSpecData().start_time_milis)
        // With the start time back at 0, going to the background starts no service.
        assertNull(toBackground())
        CommonData.saveAppKey("")
        // This run's upload fails, but the service must still stop itself, and the count staying
        // at one shows the first session was not sent again.
        val failed = Robolectric.buildService(AdvanceSpecService::class.java).create().startCommand(0, 1).get()
        assertTrue(AppHarness.waitUntil { shadowOf(failed).isStoppedBySelf })
        assertEquals(1, reports(user).size)
        // A sticky restart after the process was killed brings no intent: the service leaves
        val restarted = Robolectric.buildService(AdvanceSpecService::class.java).create().get()
        // Called directly because the controller's startCommand would pass its own intent instead
        // of null.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        ConnectionManager.onClose()
    }
}
