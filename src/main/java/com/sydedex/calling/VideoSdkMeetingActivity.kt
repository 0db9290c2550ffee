package com.sydedex.calling

import android.os.Bundle
import android.text.format.DateUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sydedex.R

// The project's plain meeting screen, not a video SDK: it shows what LobbyActivity hands it
// (meeting id, name, time left, mic and camera state) and Leave finishes it.
class VideoSdkMeetingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_sdk_meeting)
        val onOff = { key: String -> getString(if (intent.getBooleanExtra(key, false)) R.string.lobby_on else R.string.lobby_off) }
        // 0 means the end time is unknown.
        val durationMs = intent.getLongExtra("meetingDuration", 0L)
        findViewById<TextView>(R.id.tvMeetingId).text =
            getString(R.string.lobby_meeting_id, intent.getStringExtra("meetingId") ?: "")
        findViewById<TextView>(R.id.tvMeetingName).text = intent.getStringExtra("fullName") ?: ""
        findViewById<TextView>(R.id.tvMeetingTimeLeft).text = getString(R.string.lobby_meeting_time_left,
            if (durationMs > 0) DateUtils.formatElapsedTime(durationMs / DateUtils.SECOND_IN_MILLIS) else getString(R.string.lobby_meeting_no_end))
        findViewById<TextView>(R.id.tvMeetingMic).text = getString(R.string.lobby_meeting_mic, onOff("initialMicEnabled"))
        findViewById<TextView>(R.id.tvMeetingCam).text = getString(R.string.lobby_meeting_cam, onOff("initialCamEnabled"))
        findViewById<TextView>(R.id.btnLeaveMeeting).setOnClickListener { finish() }
    }
}
