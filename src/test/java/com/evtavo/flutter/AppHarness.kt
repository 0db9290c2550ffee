package com.evtavo.flutter

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.sydedex.database.CommonData
import io.flutter.plugin.common.DartSide
import io.flutter.plugin.common.MethodChannel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The tests' host part: the Dart side's calls into MainActivity, waits for replies, the stand-in server. */
object AppHarness {
    val server: String = System.getProperty("hippo.server.url")
    private val http = OkHttpClient()

    /** What the channel answered: "success", "error" or "notImplemented", with its value or message. */
    data class Reply(val kind: String, val value: Any?)

    fun launch(intent: Intent? = null): MainActivity {
        DartSide.invoked.clear()
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        return controller.setup().get().also { settle() }
    }

    /** Starts the app and signs a user in through the Dart side; waits for the server's user details when there is a key. */
    fun signIn(appKey: String, userKey: String = "u${System.nanoTime()}"): MainActivity = launch().also {
        call("runHippoSdkInitialization", mapOf("userUniqueKey" to userKey, "appType" to "1", "deviceToken" to "t",
            "appKey" to appKey, "language" to "en", "appName" to "Evtavo", "marketPlaceUserId" to 5))
        if (appKey.isNotEmpty()) assertTrue(waitUntil { CommonData.getUserDetails() != null })
    }

    /** Sends [method] into the app's channel and waits until it is answered. */
    fun call(method: String, args: Map<String, Any?> = emptyMap()): Reply {
        var reply: Reply? = null
        DartSide.call("com.evtavo.flutter", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = Reply("error", errorMessage) }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        waitUntil { reply != null }
        return reply!!
    }

    /** Runs the main looper in step with real time until [done] holds or [ms] pass; true when it held. */
    fun waitUntil(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    fun settle(ms: Long = 500) { waitUntil(ms) { false } }

    /** Starts the activity the app asked for last (or null), as the system would. */
    fun nextActivity(): Activity? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let(::start)

    /** Starts the activity [intent] names, as the system would. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    /** Calls the stand-in server directly: POST with [body], else GET. */
    fun serve(path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(server + path)
        if (body != null) request.post(body.toString().toRequestBody("application/json".toMediaType()))
        http.newCall(request.build()).execute().use { return JSONObject(it.body!!.string()) }
    }
}
