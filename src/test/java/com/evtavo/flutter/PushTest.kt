/*
 * Feeds data-only push messages straight into MyFirebaseService.onMessageReceived and checks three
 * things: what reaches Dart through DartSide, which notifications are posted, and where a tap on
 * each one leads. Chat pushes, marked by push_source FUGU, go to Dart as onHippoForegroundPush
 * together with an in-background flag. In the background, the payload is kept in hippo_push_prefs
 * and handed over on the next start. Announcement and job pushes post notifications whose taps
 * carry their own extras. Malformed pushes post nothing. inBackground makes the app's process look
 * cached for the rest of a test.
 */
package com.evtavo.flutter

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.DartSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyFirebaseService::class.java).create().get()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val posted get() = notifications.allNotifications

    private fun push(vararg data: Pair<String, String>) {
        // Calls the service directly, as a received message would, then settles for 100 ms.
        service.onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com").setData(mapOf(*data)).build())
        AppHarness.settle(100)
    }

    /**
     * The intent saved in the notification's content PendingIntent, that is, what a tap would
     * open.
     */
    private fun tap(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    /**
     * Arguments of the latest call of method made to Dart. Throws if there was none.
     */
    private fun dart(method: String) = DartSide.invoked.last { it.method == method }.arguments

    /**
     * Reports the app's own process as cached, which the tests then see as running in the
     * background.
     */
    private fun inBackground() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(RunningAppProcessInfo().apply { pkgList = arrayOf(app.packageName); importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))

    @Test
    fun chatPushGoesToDartAndItsTapOpensMainActivity() {
        AppHarness.launch()
        push("push_source" to "FUGU", "chat_transaction_id" to "tx-16", "channel_id" to "16", "title" to "Shop",
            "message" to "Hello", "chat_type" to "2")
        val fg = dart("onHippoForegroundPush") as Map<*, *>
        // chat_type arrives as the string "2" and reaches Dart as the number 2. new_message
        // carries the push's message text.
        assertEquals(listOf("tx-16", "16", "Hello", 2, false), listOf("chat_transaction_id", "channel_id", "new_message", "chat_type", "app_in_background").map { fg[it] })
        val n = posted.single()
        assertEquals("Shop", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(n.getLargeIcon())
        // The tap reopens the app's main entry rather than a chat screen.
        assertEquals(Intent.ACTION_MAIN, tap(n).action)
        AppHarness.launch(tap(n))
        val extras = dart("onNotificationTap") as Map<*, *>
        // Launching with the tap's intent hands its extras to Dart, marked with push_message true.
        assertEquals(listOf("tx-16", "FUGU", true), listOf("chat_transaction_id", "push_source", "push_message").map { extras[it] })
    }

    @Test
    fun nestedChatPushInBackgroundIsKeptForTheNextStart() {
        AppHarness.launch()
        inBackground()
        val nested = JSONObject(mapOf("chat_transaction_id" to "tx-bg", "title" to "Rider", "message" to "On my way"))
        push("push_source" to "FUGU", "message" to nested.toString())
        assertTrue(posted.isEmpty()) // the nested payload must repeat push_source
        push("push_source" to "FUGU", "message" to nested.put("push_source", "FUGU").toString())
        assertEquals(true, (dart("onHippoForegroundPush") as Map<*, *>)["app_in_background"])
        val n = posted.single()
        assertEquals("On my way", n.extras.getString(Notification.EXTRA_TEXT))
        // The background tap carries no action, unlike the foreground one.
        assertNull(tap(n).action)
        AppHarness.launch()
        // The kept payload reaches Dart on the next start and is then removed from the prefs.
        assertEquals("tx-bg", JSONObject(dart("onPendingHippoPayload") as String).getString("chat_transaction_id"))
        assertFalse(app.getSharedPreferences("hippo_push_prefs", Context.MODE_PRIVATE).contains("hippo_pending_payload"))
    }

    @Test
    fun announcementJobAndMalformedPushes() {
        push("push_source" to "FUGU", "is_announcement_push" to "true", "channel_id" to "77", "title" to "News", "message" to "Sale")
        val news = posted.single()
        push("push_source" to "FUGU", "title" to "No text")
        // A non-numeric flag or push_id drops the job push, just as a chat push without a message
        // is dropped, so only the announcement is posted.
        push("title" to "Job", "message" to "Picked", "flag" to "x", "job_status" to "4", "push_id" to "55")
        push("title" to "Job", "message" to "Picked", "flag" to "3", "job_status" to "4", "push_id" to "p")
        assertEquals(1, posted.size)
        // The push id becomes the notification id, which getNotification(55) looks up below.
        push("title" to "Job", "message" to "Picked", "flag" to "3", "job_status" to "4", "push_id" to "55")
        push("job_id" to "8", "title" to "Job", "message" to "Picked", "flag" to "3", "job_status" to "4", "push_id" to "57")
        // Each notification opens what it announced, not the newest push
        val job = tap(notifications.getNotification(55)).extras!!
        // With no job_id, the tap opens job 0, from "1" while in the foreground, with the push id
        // as pushID.
        assertEquals(listOf("0", "1", "55", "3", "4"), listOf("job_id", "from", "pushID", "flag", "jobStatus").map { job.get(it) })
        assertEquals(listOf(1, "77", 1), listOf("IS_SHOW_ANNOUNCEMENTS_SECTION", "channel_id", "FROM_PUSH").map { tap(news).extras!!.get(it) })
        inBackground()
        push("job_id" to "9", "title" to "Job", "message" to "Done", "flag" to "3", "job_status" to "5", "push_id" to "56")
        val bg = tap(notifications.getNotification(56)).extras!!
        // In the background, from becomes "notification" instead.
        assertEquals(listOf("9", "notification"), listOf("job_id", "from").map { bg.get(it) })
    }

    @Test
    fun onlyAJsonObjectIsValid() {
        // Only a JSON object passes. An array, plain text and null all fail.
        assertEquals(listOf(true, false, false, false), listOf("{\"a\":1}", "[1]", "text", null).map { service.isJSONValid(it) })
    }
}
