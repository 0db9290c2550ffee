/*
 * Runs the pre-meeting lobby: it reads the meeting token, id and optional start/end times from the
 * launching intent, gates the join button on that time window, and finally hands off to
 * VideoSdkMeetingActivity with the user's mic and camera choices. One main-thread Handler drives
 * two repeating runnables: a ping every four seconds, whose network call runs on its own thread
 * and posts results back, and a one-second countdown that joins automatically when the start time
 * arrives. Turning the mic on starts a worker thread that compares audio RMS against an adaptive
 * noise floor to show a speaking border, and turning the camera on binds a CameraX preview. The
 * micEnabled/camEnabled flags feed both the UI and the join intent, while hasJoined and
 * meetingExpired keep the join and expiry actions one-shot.
 */
package com.sydedex.calling

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.sydedex.R
import com.sydedex.database.CommonData
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request

// Pre-meeting lobby shown before the meeting screen. Lets the user preview
// their camera, set their name and test audio/video before joining.
class LobbyActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LobbyActivity"
        private const val PING_INTERVAL_MS = 4000L
        /**
         * Levels are RMS values of raw 16-bit PCM samples (0..32767), so with a noise floor of 300
         * the speaking threshold becomes 2300.
         */
        private const val SPEAKING_RMS_MARGIN = 2000.0
        /**
         * Delay after the last loud frame before the border is hidden again, so it does not
         * flicker between words.
         */
        private const val SPEAKING_HOLD_MS = 300L
        /**
         * Number of initial read buffers used only to find the quietest RMS level; the border is
         * forced hidden while they are read.
         */
        private const val CALIBRATION_FRAME_COUNT = 5
    }

    private lateinit var ivSpeaker: ImageView
    private lateinit var ivPingDot: View
    private lateinit var tvPing: TextView
    private lateinit var previewView: PreviewView
    private lateinit var tvCameraOff: TextView
    private lateinit var vSpeakingBorder: View
    private lateinit var ivToggleMic: ImageView
    private lateinit var ivToggleCam: ImageView
    private lateinit var btnTestAudioVideo: TextView
    private lateinit var etMeetingId: EditText
    private lateinit var etName: EditText
    private lateinit var btnJoinMeeting: TextView

    private var token: String? = null
    private var meetingId: String? = null
    /**
     * Both times default to -1, and every check in this class treats a value of 0 or less as "no
     * limit".
     */
    private var startTimeMillis: Long = -1L
    private var endTimeMillis: Long = -1L

    private var isSpeakerOn = true
    private var isFrontCamera = true
    /**
     * Both flags start false and are forwarded as initialMicEnabled/initialCamEnabled when
     * joining.
     */
    private var micEnabled = false
    private var camEnabled = false

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null

    private var audioRecord: AudioRecord? = null
    /**
     * Volatile because stopMicLevelMonitoring clears it on the main thread while the worker loop
     * reads it on its own thread.
     */
    @Volatile private var micLevelRunning = false
    private var micLevelThread: Thread? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A ping that cannot connect or read within 3 seconds ends in IOException and is shown as
     * failed.
     */
    private val pingClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * Set once in joinMeeting, so the countdown and a button tap together cannot launch the
     * meeting twice.
     */
    private var hasJoined = false
    /**
     * Ensures the expiry dialog appears only once, even though showMeetingExpired can be reached
     * from several paths.
     */
    private var meetingExpired = false

    /**
     * Reposts itself after each dispatch, so the interval counts from the start of one measurement
     * rather than its completion; onResume starts it and onPause removes it.
     */
    private val pingRunnable: Runnable = object : Runnable {
        override fun run() {
            measurePing()
            mainHandler.postDelayed(this, PING_INTERVAL_MS)
        }
    }

    /**
     * Fires a single tick; tickJoinCountdown reposts this same instance each second, which is why
     * removeCallbacks on it stops the whole chain.
     */
    private val joinCountdownRunnable: Runnable = Runnable {
        tickJoinCountdown()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lobby)

        val ivBack = findViewById<ImageView>(R.id.ivBack)
        val ivSwitchCamera = findViewById<ImageView>(R.id.ivSwitchCamera)
        ivSpeaker = findViewById(R.id.ivSpeaker)
        ivPingDot = findViewById(R.id.ivPingDot)
        tvPing = findViewById(R.id.tvPing)
        previewView = findViewById(R.id.previewView)
        tvCameraOff = findViewById(R.id.tvCameraOff)
        vSpeakingBorder = findViewById(R.id.vSpeakingBorder)
        ivToggleMic = findViewById(R.id.ivToggleMic)
        ivToggleCam = findViewById(R.id.ivToggleCam)
        btnTestAudioVideo = findViewById(R.id.btnTestAudioVideo)
        etMeetingId = findViewById(R.id.etMeetingId)
        etName = findViewById(R.id.etName)
        btnJoinMeeting = findViewById(R.id.btnJoinMeeting)

        token = intent.getStringExtra("token")
        meetingId = intent.getStringExtra("meetingId")
        startTimeMillis = intent.getLongExtra("startTimeMillis", -1L)
        endTimeMillis = intent.getLongExtra("endTimeMillis", -1L)

        // Shows the display id when one is supplied and falls back to the raw meetingId; only
        // meetingId is sent on join.
        etMeetingId.setText(intent.getStringExtra("displayMeetingId") ?: meetingId)
        etName.setText(intent.getStringExtra("fullName"))

        tvCameraOff.text = ""

        // Both flags are still false here, so the toggles start in their off style and the camera
        // placeholder is visible.
        applyAudioVideoUiState()

        // Must run after the views are bound and the times are read from the intent.
        setupJoinGate()

        ivBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        ivSpeaker.setOnClickListener { toggleSpeaker() }
        ivSwitchCamera.setOnClickListener { switchCamera() }
        ivToggleMic.setOnClickListener { setMicEnabled(!micEnabled) }
        ivToggleCam.setOnClickListener { setCamEnabled(!camEnabled) }
        btnTestAudioVideo.setOnClickListener {
            if (micEnabled && camEnabled) {
                // Turn off — stops camera and mic together.
                setMicEnabled(false)
                setCamEnabled(false)
            } else {
                // Test — requests camera+mic permissions, enables both.
                requestAvPermissionsAndEnable()
            }
        }
        btnJoinMeeting.setOnClickListener { joinMeeting() }

        // Only the icon is set here; AudioManager routing is changed only by toggleSpeaker.
        isSpeakerOn = true
        applySpeakerUi()

        requestAvPermissionsUpfront()
    }

    /**
     * Three outcomes: past the end time shows expiry; before the start time disables the button
     * and starts the countdown; otherwise the button is enabled. For example, a start 90 s away
     * shows "1m 30s" on a half-transparent disabled button.
     */
    private fun setupJoinGate() {
        if (endTimeMillis > 0 && System.currentTimeMillis() >= endTimeMillis) {
            showMeetingExpired()
            return
        }
        if (startTimeMillis > 0 && System.currentTimeMillis() < startTimeMillis) {
            btnJoinMeeting.isEnabled = false
            btnJoinMeeting.alpha = 0.5f
            tickJoinCountdown()
            return
        }
        btnJoinMeeting.isEnabled = true
        btnJoinMeeting.alpha = 1f
        btnJoinMeeting.text = getString(R.string.lobby_join_meeting)
    }

    /**
     * Removes the pending tick first so no later countdown can re-enable the button. The button
     * state is reapplied on every call, but the non-cancelable dialog is built only the first
     * time.
     */
    private fun showMeetingExpired() {
        mainHandler.removeCallbacks(joinCountdownRunnable)
        btnJoinMeeting.isEnabled = false
        btnJoinMeeting.alpha = 0.5f
        btnJoinMeeting.text = getString(R.string.lobby_meeting_ended)
        if (meetingExpired) return
        meetingExpired = true
        AlertDialog.Builder(this)
            .setMessage(R.string.lobby_meeting_expired_message)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false)
            .show()
    }

    /**
     * Expiry is checked before the start time, so a meeting that ended while waiting never
     * auto-joins. Once the remaining time reaches zero, the button is restored and joinMeeting
     * runs without a tap.
     */
    private fun tickJoinCountdown() {
        if (endTimeMillis > 0 && System.currentTimeMillis() >= endTimeMillis) {
            showMeetingExpired()
            return
        }
        val remaining = startTimeMillis - System.currentTimeMillis()
        if (remaining <= 0) {
            mainHandler.removeCallbacks(joinCountdownRunnable)
            btnJoinMeeting.isEnabled = true
            btnJoinMeeting.alpha = 1f
            btnJoinMeeting.text = getString(R.string.lobby_join_meeting)
            joinMeeting()
            return
        }
        // Each tick redraws the label and schedules the next tick one second later.
        btnJoinMeeting.text = getString(R.string.lobby_starts_in, formatCountdown(remaining))
        mainHandler.postDelayed(joinCountdownRunnable, 1000)
    }

    /**
     * Integer division truncates, so 1999 ms shows as "1s". A unit appears once any larger unit is
     * non-zero: 90061000 ms gives 90061 s, which is "1d 1h 1m 1s", and 3600500 ms gives "1h 0m
     * 0s".
     */
    private fun formatCountdown(remainingMs: Long): String {
        val totalSec = remainingMs / 1000
        val days = totalSec / 86400
        val hours = (totalSec % 86400) / 3600
        val minutes = (totalSec % 3600) / 60
        val seconds = totalSec % 60

        val sb = StringBuilder()
        if (days > 0) {
            sb.append("${days}d ")
        }
        if (days > 0 || hours > 0) {
            sb.append("${hours}h ")
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            sb.append("${minutes}m ")
        }
        sb.append("${seconds}s")
        return sb.toString()
    }

    /** Prompts for camera + audio permission as soon as the lobby opens.
     *  Nothing is enabled here — this just requests the grant. */
    private fun requestAvPermissionsUpfront() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        )
        // Skips the library dialog entirely when both grants already exist.
        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO)) {
            return
        }
        val options = Permissions.Options()
            .setRationaleDialogTitle("Info")
            .setSettingsDialogTitle("Warning")

        Permissions.check(this, permissions, getString(R.string.lobby_permission_rationale), options,
            object : PermissionHandler() {
                override fun onGranted() {
                    // Intentionally left blank — only requesting the grant.
                }
            })
    }

    /**
     * Pings restart immediately. The countdown resumes only while the lobby is still waiting,
     * meaning the button is disabled without a join or an expiry, because onPause dropped the
     * pending tick.
     */
    override fun onResume() {
        super.onResume()
        mainHandler.post(pingRunnable)
        if (!hasJoined && !meetingExpired && !btnJoinMeeting.isEnabled) {
            tickJoinCountdown()
        }
    }

    /**
     * Only the handler runnables stop here; the mic monitoring and camera binding are released in
     * onDestroy.
     */
    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(pingRunnable)
        mainHandler.removeCallbacks(joinCountdownRunnable)
    }

    /**
     * Releases the AudioRecord and camera use cases before the activity is torn down.
     */
    override fun onDestroy() {
        stopMicLevelMonitoring()
        unbindCamera()
        super.onDestroy()
    }

    // ---- Mic / cam ----------------------------------------------------------

    private fun requestAvPermissionsAndEnable() {
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
        )
        val options = Permissions.Options()
            .setRationaleDialogTitle("Info")
            .setSettingsDialogTitle("Warning")

        Permissions.check(this, permissions, getString(R.string.lobby_permission_rationale), options,
            object : PermissionHandler() {
                override fun onGranted() {
                    setMicEnabled(true)
                    setCamEnabled(true)
                }
            })
    }

    private fun setMicEnabled(enabled: Boolean) {
        // Without the permission, go through the permission flow instead of
        // flipping the flag.
        if (enabled && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            requestAvPermissionsAndEnable()
            return
        }
        micEnabled = enabled
        // Starts or stops audio capture before the UI refresh, so the icons reflect the new flag.
        if (enabled) startMicLevelMonitoring() else stopMicLevelMonitoring()
        applyAudioVideoUiState()
    }

    private fun setCamEnabled(enabled: Boolean) {
        // Same permission detour as the mic: if the grant is missing, the flag stays unchanged
        // until onGranted.
        if (enabled && !hasPermission(Manifest.permission.CAMERA)) {
            requestAvPermissionsAndEnable()
            return
        }
        camEnabled = enabled
        // bindCamera is asynchronous and may later reset camEnabled to false if binding fails.
        if (enabled) bindCamera() else unbindCamera()
        applyAudioVideoUiState()
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each toggle has three backgrounds: active when both are on, on when only it is on, and off
     * otherwise. For example, mic on and camera off gives lobby_circle_on for the mic,
     * lobby_circle_off for the camera and the idle test button.
     */
    private fun applyAudioVideoUiState() {
        val bothOn = micEnabled && camEnabled

        // Mic toggle button — muted mic icon when off.
        ivToggleMic.setImageResource(
            if (micEnabled) R.drawable.ic_microphone else R.drawable.ic_mute_microphone_no_bg
        )
        ivToggleMic.setBackgroundResource(
            when {
                bothOn -> R.drawable.lobby_circle_active
                micEnabled -> R.drawable.lobby_circle_on
                else -> R.drawable.lobby_circle_off
            }
        )

        // Cam toggle button — crossed camera icon when off.
        ivToggleCam.setImageResource(
            if (camEnabled) R.drawable.ic_videocam_white else R.drawable.ic_videocam_off_white
        )
        ivToggleCam.setBackgroundResource(
            when {
                bothOn -> R.drawable.lobby_circle_active
                camEnabled -> R.drawable.lobby_circle_on
                else -> R.drawable.lobby_circle_off
            }
        )

        // Test button: active style and "turn off" label when both are on.
        btnTestAudioVideo.setBackgroundResource(
            if (bothOn) R.drawable.lobby_btn_test_active else R.drawable.lobby_btn_test
        )
        btnTestAudioVideo.setText(
            if (bothOn) R.string.lobby_turn_off_audio_video else R.string.lobby_test_audio_video
        )

        // Preview vs "camera off" placeholder.
        previewView.visibility = if (camEnabled) View.VISIBLE else View.GONE
        tvCameraOff.visibility = if (camEnabled) View.GONE else View.VISIBLE
    }

    private fun applySpeakerUi() {
        ivSpeaker.setImageResource(
            if (isSpeakerOn) R.drawable.ic_audio_speaker_no_bg
            else R.drawable.ic_audio_speaker_disabled
        )
    }

    /**
     * AudioManager is looked up on every tap, and a failed cast leaves routing unchanged while the
     * icon still flips.
     */
    private fun toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn
        // Route audio to the loudspeaker according to the user's choice.
        val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
        audioManager?.isSpeakerphoneOn = isSpeakerOn
        applySpeakerUi()
    }

    /**
     * The lens flag always flips; rebinding happens only while the camera is on, so a later enable
     * uses the chosen lens.
     */
    private fun switchCamera() {
        isFrontCamera = !isFrontCamera
        if (camEnabled) bindCamera()
    }

    // ---- CameraX ------------------------------------------------------------

    private fun bindCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                cameraProvider = provider
                provider.unbindAll()

                val newPreview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                preview = newPreview

                val selector = if (isFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA

                provider.bindToLifecycle(this, selector, newPreview)
            } catch (exc: Exception) {
                Log.e(TAG, "Failed to bind camera", exc)
                camEnabled = false
                applyAudioVideoUiState()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun unbindCamera() {
        // A null provider means nothing was bound yet, so the call is skipped.
        cameraProvider?.unbindAll()
        cameraProvider = null
        preview = null
    }

    // ---- Mic level (speaking border) ---------------------------------------

    private fun startMicLevelMonitoring() {
        // Guards against a second capture thread while one is running.
        if (micLevelRunning) return
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) return
        val sampleRate = 16000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // getMinBufferSize returns an error code of 0 or less for an unsupported configuration,
        // and capture is then skipped.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        if (bufferSize <= 0) return

        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize)
        } catch (e: SecurityException) {
            return
        }
        // An AudioRecord that failed to initialize must still be released to free its native
        // resources.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        // The record is published before the thread starts because the loop and each posted update
        // compare against audioRecord by identity.
        audioRecord = record
        micLevelRunning = true
        record.startRecording()

        val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
        // These values are read only for the debug log and do not affect monitoring.
        val isMicMuted = audioManager?.isMicrophoneMute
        val mode = audioManager?.mode
        val ringerMode = audioManager?.ringerMode
        val recordingState = record.recordingState
        Log.d(TAG, "mic diagnostics: isMicrophoneMute=$isMicMuted mode=$mode ringerMode=$ringerMode recordingState=$recordingState")

        micLevelThread = Thread {
            val buffer = ShortArray(bufferSize)
            // -1 until the noise floor is derived from the first samples.
            var noiseFloor = -1.0
            // Keep the speaking border visible briefly after the level dips,
            // so short pauses in speech don't make it flicker off and on.
            var lastSpeechTimeMs = 0L
            var calibrationFrames = 0
            // A record replaced by a quick off-and-on belongs to an old thread, which then exits.
            while (micLevelRunning && audioRecord === record) {
                // Blocks until a buffer of samples arrives; a result of 0 or less, including error
                // codes, skips the frame.
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) continue
                var sumSquares = 0.0
                for (i in 0 until read) {
                    sumSquares += buffer[i].toDouble() * buffer[i]
                }
                // For example, samples 1000, -1000, 1000, -1000 give a sum of squares of
                // 4,000,000, a mean of 1,000,000 and an RMS of 1000.
                val rms = sqrt(sumSquares / read)

                // Calibrate the baseline noise floor from the first few
                // frames by taking the minimum rms seen.
                if (calibrationFrames < CALIBRATION_FRAME_COUNT) {
                    // For calibration RMS values 400, 350, 500, 380 and 420, the floor ends at
                    // 350.
                    noiseFloor = if (noiseFloor < 0) rms else min(noiseFloor, rms)
                    calibrationFrames++
                    Log.d(TAG, "calibrating rms=$rms noiseFloor=$noiseFloor ($calibrationFrames/$CALIBRATION_FRAME_COUNT)")
                    mainHandler.post { setSpeakingIndicator(false) }
                    continue
                }

                // The threshold is recomputed each frame from the moving floor, for example 350 +
                // 2000 = 2350.
                val threshold = noiseFloor + SPEAKING_RMS_MARGIN
                val isSpeakingNow = rms > threshold
                // Only let sustained/ambient noise pull the noise floor up
                // while we're below the speaking threshold, so it doesn't
                // get dragged up toward the user's voice level mid-speech.
                if (rms < noiseFloor) {
                    // Quieter frames pull the floor down quickly with a 30% weight, so a floor of
                    // 350 and an RMS of 250 give 320.
                    noiseFloor = noiseFloor * 0.7 + rms * 0.3
                } else if (!isSpeakingNow) {
                    // Non-speech frames above the floor raise it slowly with a 2% weight, so 350
                    // and 1350 give 343 + 27 = 370. Speaking frames leave the floor unchanged.
                    noiseFloor = noiseFloor * 0.98 + rms * 0.02
                }

                val nowMs = System.currentTimeMillis()
                if (isSpeakingNow) lastSpeechTimeMs = nowMs
                // lastSpeechTimeMs starts at 0, so nothing is held before the first speech. Speech
                // at time t keeps the border shown at t+200 and hides it from t+300 on.
                val shouldShow = isSpeakingNow || (nowMs - lastSpeechTimeMs < SPEAKING_HOLD_MS)
                Log.d(TAG, "rms=$rms noiseFloor=$noiseFloor margin=${noiseFloor + SPEAKING_RMS_MARGIN} instant=$isSpeakingNow speaking=$shouldShow")
                // The identity check runs on the main thread, so an update queued by a stopped
                // thread cannot show the border again after stopMicLevelMonitoring has hidden it.
                mainHandler.post { if (audioRecord === record) setSpeakingIndicator(shouldShow) }
            }
        }.also { it.start() }
    }

    /**
     * Runs on the main thread because it touches the border view. Clearing the flag and nulling
     * audioRecord both end the worker loop's condition.
     */
    private fun stopMicLevelMonitoring() {
        micLevelRunning = false
        micLevelThread?.interrupt()
        micLevelThread = null
        try {
            audioRecord?.stop()
        } catch (e: IllegalStateException) {
            // already stopped
        }
        audioRecord?.release()
        audioRecord = null
        setSpeakingIndicator(false)
    }

    private fun setSpeakingIndicator(speaking: Boolean) {
        // INVISIBLE rather than GONE keeps the border's layout space when it is hidden; the log
        // fires only on an actual change.
        val target = if (speaking) View.VISIBLE else View.INVISIBLE
        if (vSpeakingBorder.visibility != target) {
            Log.d(TAG, "speaking border visibility -> ${if (speaking) "VISIBLE" else "INVISIBLE"}")
        }
        vSpeakingBorder.visibility = target
    }

    // ---- Ping ---------------------------------------------------------------

    private fun measurePing() {
        // Each measurement gets its own thread and times a HEAD round trip, including connection
        // setup, to the server URL. Any IOException reports -1, and the result is applied on the
        // main thread.
        Thread {
            val url = pingHost()
            var elapsed = -1L
            try {
                val start = System.currentTimeMillis()
                val request = Request.Builder().url(url).head().build()
                pingClient.newCall(request).execute().close()
                elapsed = System.currentTimeMillis() - start
            } catch (e: IOException) {
                elapsed = -1L
            }
            mainHandler.post { updatePingUi(elapsed) }
        }.start()
    }

    private fun pingHost(): String {
        val configured = CommonData.getServerUrl()
        // A missing or blank configured server URL falls back to a fixed host so the ping still
        // has a target.
        if (configured.isNullOrBlank()) {
            return "https://api.service.example"
        }
        return configured
    }

    private fun updatePingUi(elapsedMs: Long) {
        // A failure shows the placeholder text, clears the tint and paints the dot plain red.
        if (elapsedMs < 0) {
            tvPing.text = getString(R.string.lobby_ping_placeholder)
            ivPingDot.backgroundTintList = null
            ivPingDot.setBackgroundColor(getColor(R.color.lobby_ping_red))
            return
        }
        tvPing.text = "$elapsedMs ms"
        // Round trips under 300 ms are green, under 600 ms yellow, and 600 ms or more red; for
        // example, 450 ms is yellow.
        val colorRes = when {
            elapsedMs < 300 -> R.color.lobby_green
            elapsedMs < 600 -> R.color.lobby_ping_yellow
            else -> R.color.lobby_ping_red
        }
        // The dot drawable is set again each time because the failure branch replaces the
        // background with a plain color.
        ivPingDot.background = ContextCompat.getDrawable(this, R.drawable.lobby_dot)
        ivPingDot.backgroundTintList =
            ColorStateList.valueOf(getColor(colorRes))
    }

    // ---- Join ---------------------------------------------------------------

    private fun joinMeeting() {
        // hasJoined is set before the intent is built, so a countdown tick racing a tap cannot
        // start a second meeting.
        if (hasJoined) return
        if (endTimeMillis > 0 && System.currentTimeMillis() >= endTimeMillis) {
            showMeetingExpired()
            return
        }
        hasJoined = true
        mainHandler.removeCallbacks(joinCountdownRunnable)
        val typedName = etName.text?.toString()?.trim()
        // A blank typed name falls back to the intent's fullName, which may itself be absent.
        val finalName = if (typedName.isNullOrEmpty()) {
            intent.getStringExtra("fullName")
        } else {
            typedName
        }

        // Remaining meeting time at the moment of joining; 0 if the end time
        // is unknown or already passed.
        val meetingDurationMs = if (endTimeMillis > 0) {
            // An end time 30 minutes away sends 1,800,000 ms; a past end time is clamped to 0.
            max(endTimeMillis - System.currentTimeMillis(), 0L)
        } else {
            0L
        }

        val videoIntent = Intent(this, VideoSdkMeetingActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            putExtra("token", token)
            putExtra("meetingId", meetingId)
            putExtra("fullName", finalName)
            putExtra("meetingDuration", meetingDurationMs)
            putExtra("initialMicEnabled", micEnabled)
            putExtra("initialCamEnabled", camEnabled)
        }
        startActivity(videoIntent)
        // Finishing the lobby means back from the meeting does not return here, and onDestroy then
        // releases the mic and camera.
        finish()
    }
}
