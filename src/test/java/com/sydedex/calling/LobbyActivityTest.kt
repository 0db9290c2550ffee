/*
 * Builds LobbyActivity from intent extras (token, meeting id, full name, start and end times) and
 * checks the waiting room. It covers what the lobby shows, the join gate set by the start and end
 * times, the countdown text and the ping indicator. It also checks the hand-off to
 * VideoSdkMeetingActivity once join succeeds. Camera and audio permissions are granted before each
 * test.
 */
package com.sydedex.calling

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.evtavo.flutter.AppHarness
import com.sydedex.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LobbyActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * -1 for start or end leaves that bound unset: lobby() with neither gives an enabled "Join
     * Meeting".
     */
    private fun lobby(start: Long = -1, end: Long = -1, vararg extras: Pair<String, String>): ActivityController<LobbyActivity> {
        val intent = Intent(app, LobbyActivity::class.java).putExtra("token", "tok").putExtra("meetingId", "m-6")
            .putExtra("fullName", "Ann Lee").putExtra("startTimeMillis", start).putExtra("endTimeMillis", end)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(LobbyActivity::class.java, intent).setup()
    }

    private fun LobbyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun joinStartsTheMeetingOnce() {
        val c = lobby(end = System.currentTimeMillis() + 25 * 60_000, extras = arrayOf("displayMeetingId" to "123 456"))
        val lobby = c.get()
        // displayMeetingId is what the lobby shows; the meeting screen shows the meetingId, "m-6".
        assertEquals("123 456", lobby.text(R.id.etMeetingId))
        assertEquals("Ann Lee", lobby.text(R.id.etName))
        // The spaces are trimmed before the name reaches the meeting screen.
        lobby.findViewById<TextView>(R.id.etName).text = "  Bo  "
        // No camera here: binding fails and the lobby falls back to "camera off"
        lobby.findViewById<View>(R.id.ivToggleCam).performClick()
        assertTrue(AppHarness.waitUntil { lobby.findViewById<View>(R.id.tvCameraOff).visibility == View.VISIBLE })
        // The mic starts off, so one tap gives "Microphone: on".
        lobby.findViewById<View>(R.id.ivToggleMic).performClick()
        lobby.findViewById<View>(R.id.btnJoinMeeting).performClick()
        assertTrue(lobby.isFinishing)
        // A tap after finishing starts nothing: the only activity started is the one taken below.
        lobby.findViewById<View>(R.id.btnJoinMeeting).performClick()
        c.pause().stop().destroy() // releases the mic
        val meeting = AppHarness.nextActivity() as VideoSdkMeetingActivity
        assertEquals("Meeting ID: m-6", meeting.findViewById<TextView>(R.id.tvMeetingId).text)
        assertEquals("Bo", meeting.findViewById<TextView>(R.id.tvMeetingName).text)
        // The end was set 25 minutes ahead, so 24 or 25 whole minutes remain by now.
        assertTrue(meeting.findViewById<TextView>(R.id.tvMeetingTimeLeft).text.matches(Regex("Time left: 2[45]:\\d\\d")))
        assertEquals("Microphone: on", meeting.findViewById<TextView>(R.id.tvMeetingMic).text)
        assertEquals("Camera: off", meeting.findViewById<TextView>(R.id.tvMeetingCam).text)
        meeting.findViewById<View>(R.id.btnLeaveMeeting).performClick()
        assertTrue(meeting.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun countdownDropsLeadingZeroUnits() {
        // 20.5 s over the whole units leaves room for a slow start
        assertTrue(lobby(start = System.currentTimeMillis() + 90_080_500).get().text(R.id.btnJoinMeeting).matches(Regex("Starts in 1d 1h 1m (1\\d|20)s")))
        // 3_620_500 ms is 1 h 0 m 20.5 s: a zero day count is dropped, but "0m" stays after a
        // larger unit.
        assertTrue(lobby(start = System.currentTimeMillis() + 3_620_500).get().text(R.id.btnJoinMeeting).matches(Regex("Starts in 1h 0m (1\\d|20)s")))
    }

    @Test
    fun joinGateWaitsRefusesOrOpens() {
        // Starts 2.9 s out, so the button reads 1 or 2 s left, and the lobby joins by itself when
        // the time comes.
        val waiting = lobby(start = System.currentTimeMillis() + 2_900).get()
        val join = waiting.findViewById<TextView>(R.id.btnJoinMeeting)
        assertFalse(join.isEnabled)
        assertTrue(join.text.matches(Regex("Starts in [12]s")))
        assertTrue(AppHarness.waitUntil { waiting.isFinishing })
        assertTrue(AppHarness.nextActivity() is VideoSdkMeetingActivity)

        val ended = lobby(end = System.currentTimeMillis() - 1).get()
        // An end already past refuses the join: the label changes, the button is disabled and one
        // dialog appears.
        ended.findViewById<View>(R.id.btnJoinMeeting).performClick()
        assertEquals("Meeting Ended", ended.text(R.id.btnJoinMeeting))
        assertFalse(ended.findViewById<View>(R.id.btnJoinMeeting).isEnabled)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertNull(shadowOf(app).nextStartedActivity)

        val open = lobby().get().findViewById<TextView>(R.id.btnJoinMeeting)
        assertTrue(open.isEnabled)
        assertEquals("Join Meeting", open.text)
    }

    private fun dot(lobby: LobbyActivity) = lobby.findViewById<View>(R.id.ivPingDot)
        .let { it.backgroundTintList?.defaultColor ?: (it.background as ColorDrawable).color }

    @Test
    fun pingColoursTheDot() {
        val c = lobby()
        val lobby = c.get()
        assertTrue(AppHarness.waitUntil { lobby.text(R.id.tvPing).matches(Regex("\\d+ ms")) })
        // The bounds: under 300 ms green, under 600 ms yellow, else red
        val update = LobbyActivity::class.java.getDeclaredMethod("updatePingUi", Long::class.java).apply { isAccessible = true }
        mapOf(600L to R.color.lobby_ping_red, 300L to R.color.lobby_ping_yellow, 299L to R.color.lobby_green).forEach { (ms, colour) ->
            update.invoke(lobby, ms)
            assertEquals(app.getColor(colour), dot(lobby))
        }
        // A server that does not answer: placeholder and red, not the earlier green
        val url = System.getProperty("hippo.server.url")
        // ServerSocket(0) gets a free port and closes it at once, so nothing answers there.
        System.setProperty("hippo.server.url", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        try {
            // pause() then resume() makes the lobby ping again against the new address.
            c.pause().resume()
            assertTrue(AppHarness.waitUntil { lobby.text(R.id.tvPing) == "-- ms" })
        } finally {
            System.setProperty("hippo.server.url", url)
        }
        assertEquals(app.getColor(R.color.lobby_ping_red), dot(lobby))
    }
}
