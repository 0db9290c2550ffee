/*
 * Feeds conference-call push payloads through CallConfig's onStartConferenceCall and checks what
 * follows: the ringing notification and its actions, the shared NotificationServiceState, local
 * hang-up broadcasts, the socket's subscriptions and the busy message published on the call's
 * channel. Whether a START push rings, subscribes or answers busy depends on the socket and on
 * isConferenceConnected. Each test therefore sets both up first, and close() resets both. Each
 * test instance derives its channel, muid and link from n, so messages left by another test do not
 * match. signIn and FayeReader are also used by EncryptTest.
 */
package com.sydedex.calling

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evtavo.flutter.AppHarness
import com.evtavo.flutter.AppHarness.waitUntil
import com.sydedex.R
import com.sydedex.activity.HippoActivityLifecycleCallback
import com.sydedex.calling.confcall.OngoingCallService
import com.sydedex.database.CommonData
import faye.ConnectionManager
import faye.FayeClient
import faye.FayeClientListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Registers a user through the Dart side's init and waits until its socket is up. */
fun signIn(key: String) {
    AppHarness.signIn(key)
    // Fails the test if the socket does not come up within waitUntil's limit.
    assertTrue(waitUntil { ConnectionManager.isConnected() })
}

/** A second socket client on [channel]: reads what the app publishes there (its own probes aside). */
class FayeReader(channel: String) : FayeClientListener {
    /**
     * A copy-on-write list, so messages can be added while next() searches it.
     */
    private val got = CopyOnWriteArrayList<JSONObject>()
    private val client = FayeClient(AppHarness.server + "/faye")

    init {
        client.setmConnectionListener(this)
        client.connectServer()
        client.subscribeChannel(channel)
        // Publishes probes until any message comes back, so the subscription is live before the
        // constructor returns.
        assertTrue(waitUntil { client.publish(channel, JSONObject().put("probe", 1), false); got.isNotEmpty() })
    }

    fun next(): JSONObject {
        assertTrue(waitUntil { got.any { !it.has("probe") } })
        // Returns the oldest message that is not a probe and removes it; probes stay in the list
        // but are skipped.
        return got.first { !it.has("probe") }.also { got.remove(it) }
    }

    fun close() = client.disconnectServer()
    override fun onConnectedServer() {}
    override fun onDisconnectedServer() {}
    /**
     * Every message must be JSON; anything else throws here.
     */
    override fun onReceivedMessage(channel: String, msg: String) { got += JSONObject(msg) }
}

@RunWith(RobolectricTestRunner::class)
class CallPushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared by all tests, so close() clears isConferenceConnected.
     */
    private val state = OngoingCallService.NotificationServiceState
    private val n = System.nanoTime() % 1_000_000_000
    private val link = "https://meet.example/$n"
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun close() {
        ConnectionManager.onClose()
        state.isConferenceConnected = false
    }

    /**
     * Later pairs override the defaults, since a repeated key in mapOf keeps its last value:
     * passing "channel_id" to "${n}0" replaces "$n".
     */
    private fun push(type: String, vararg pairs: Pair<String, Any>) = CallConfig().getInstance().onStartConferenceCall(app,
        JSONObject(mapOf("video_call_type" to type, "channel_id" to "$n", "muid" to "mu$n", "invite_link" to link, *pairs)), R.drawable.ic_notif)

    /** The incoming-call notification of a START push while the socket is down. */
    private fun ring(): Notification {
        // With the socket down the push rings; with it up it subscribes instead, as the second
        // test shows.
        ConnectionManager.onClose()
        push("START_CONFERENCE", "call_type" to "video", "last_sent_by_full_name" to "Cat")
        // The notification's id is the hash code of the muid.
        return notifications.getNotification("mu$n".hashCode())
    }

    @Test
    fun startWhileSocketDownRingsThenAnswerConnects() {
        signIn("k6")
        val call = ring()
        assertEquals("Cat" to "Incoming video call", call.extras.run { getString(Notification.EXTRA_TITLE) to getString(Notification.EXTRA_TEXT) })
        assertEquals(listOf("Answer", "Reject"), call.actions.map { it.title })
        assertEquals("mu$n" to link, state.muid to state.inviteLink)
        assertNotNull(HippoActivityLifecycleCallback.mJsEncryptor)
        assertTrue(waitUntil { ConnectionManager.isConnected() })

        // The Answer action's stored intent is run through the service directly.
        val answer = shadowOf(call.actions[0].actionIntent).savedIntent
        Robolectric.buildService(OngoingCallService::class.java, answer).create().startCommand(0, 1)
        assertTrue(state.isConferenceConnected)
        assertEquals(link, shadowOf(app).nextStartedActivity.dataString)
        assertTrue(notifications.allNotifications.isEmpty())

        // Reject on a new ring: the notification and the call state go
        val again = ring()
        // Sent as a PendingIntent; settle() lets it be delivered before the checks.
        again.actions[1].actionIntent.send()
        AppHarness.settle()
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("" to "", state.muid to state.inviteLink)
        assertFalse(state.isConferenceConnected)
    }

    @Test
    fun startWithSocketUpSubscribesTheCallChannel() {
        signIn("k6")
        listOf("START_CONFERENCE", "START_GROUP_CALL").forEachIndexed { i, type ->
            val channel = "$n$i"
            push(type, "channel_id" to channel)
            val seen = CopyOnWriteArrayList<String>()
            // Registered after the push, so only messages arriving through the new subscription
            // count.
            val l = { c: String, _: JSONObject -> seen += c; Unit }
            ConnectionManager.addMessageListener(l)
            val other = FayeClient(AppHarness.server + "/faye").also { it.connectServer() }
            // The channel id gains a leading slash; another client publishes until the app's
            // connection reports a message there.
            assertTrue(waitUntil { other.publish("/$channel", JSONObject().put("hi", 1), false); "/$channel" in seen })
            ConnectionManager.removeMessageListener(l)
            other.disconnectServer()
        }
        // Neither type rang, because the socket was up.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun hangUpOrRejectEndsTheShownCall() {
        val got = ArrayList<Intent>()
        val local = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { got += i } }
        // Registered before sign-in, to catch both end broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(local, IntentFilter("CALL_HANGUP").apply { addAction("video_conference_hungup_intent") })
        signIn("k6")
        for (type in listOf("HUNGUP_CONFERENCE", "REJECT_CONFERENCE")) {
            ring()
            push(type)
            AppHarness.settle()
            assertTrue(notifications.allNotifications.isEmpty())
            assertEquals("" to "", state.muid to state.inviteLink)
            // Both actions arrive in this order, and the second carries the invite link.
            assertEquals(listOf("CALL_HANGUP", "video_conference_hungup_intent"), got.map { it.action })
            assertEquals(link, got[1].getStringExtra("invite_link"))
            got.clear()
        }
        // Another call: the socket stays while the app runs, else it is closed
        assertTrue(waitUntil { ConnectionManager.isConnected() })
        push("HUNGUP_CONFERENCE", "invite_link" to "$link/other")
        assertTrue(ConnectionManager.isConnected())
        // An empty process list makes the app count as not running.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        push("REJECT_CONFERENCE", "invite_link" to "$link/other")
        assertFalse(ConnectionManager.isConnected())
        // Neither push after the loop broadcast anything.
        assertTrue(got.isEmpty())
    }

    @Test
    fun busyStatusGoesToTheCallChannel() {
        signIn("k6")
        val reader = FayeReader("/$n")
        // Marks a call as already connected, so the next START is answered busy instead of
        // ringing.
        state.isConferenceConnected = true
        push("START_CONFERENCE", "full_name" to "Dee")
        val busy = reader.next()
        reader.close()
        // The push carried no call_type, yet the busy message says "VIDEO"; message is empty and
        // is_silent is false.
        assertEquals(listOf("USER_BUSY_CONFERENCE", "18", "${CommonData.getUserDetails().data.userId}", "$n", "VIDEO", link, "mu$n", "Dee", "", "0", "1", "false"),
            listOf("video_call_type", "message_type", "user_id", "channel_id", "call_type", "invite_link", "muid", "full_name",
                "message", "is_typing", "user_type", "is_silent").map { busy.getString(it) })
        val device = busy.getJSONObject("device_payload")
        assertEquals(1, device.getInt("device_type"))
        assertTrue(device.getString("device_id").isNotEmpty())
        assertTrue(device.getJSONObject("device_details").has("model"))
    }
}
