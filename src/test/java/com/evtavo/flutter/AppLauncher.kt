/*
 * Runs the app under Robolectric as one test: it launches MainActivity, replays channel calls
 * given as a JSON system property, follows the activities the app starts, can start a named
 * activity with extras, then prints the visible texts and saves a PNG of the top window. The
 * screens list, filled by follow, decides which activity counts as on screen, and each step waits
 * in real time so replies and delays can land.
 */
package com.evtavo.flutter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.plugin.common.DartSide
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * README's run command: the host's part. Starts the app, plays the Dart side with the calls in
 * -Drun.calls, then optionally starts -Drun.activity with -Drun.extras, then prints the screen
 * and writes its PNG to -Drun.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [Build.VERSION_CODES.VANILLA_ICE_CREAM])
class AppLauncher {
    @Test
    fun run() {
        // Prints every call the native side makes back into Dart, so the log shows both
        // directions.
        DartSide.listener = java.util.function.Consumer { println("native -> Dart: ${it.method} ${it.arguments}") }
        println("application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        var shown: Activity = AppHarness.launch()
        settle()
        // Each element needs a method and may carry args, for example
        // {"method":"runHippoSdkInitialization","args":{...}}; a missing property gives no calls.
        val calls = JSONArray(System.getProperty("run.calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            println("Dart -> native: $method ${call.optJSONObject("args")}")
            DartSide.call("com.evtavo.flutter", method, call.optJSONObject("args") ?: JSONObject(), object : MethodChannel.Result {
                override fun success(result: Any?) = println("result $method: success $result")
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                    println("result $method: error $errorCode $errorMessage")
                override fun notImplemented() = println("result $method: notImplemented")
            })
            settle()
        }
        // Picks up activities the calls started before any named activity is launched on top.
        shown = follow(shown)
        System.getProperty("run.activity")?.takeIf { it.isNotEmpty() }?.let { name ->
            val intent = Intent(shown, Class.forName(name))
            val extras = JSONObject(System.getProperty("run.extras") ?: "{}")
            for (key in extras.keys()) {
                // JSON numbers arrive as Int, Long or Double and keep that type as extras;
                // strings, nested objects and arrays become text.
                when (val v = extras.get(key)) {
                    is Int -> intent.putExtra(key, v)
                    is Long -> intent.putExtra(key, v)
                    is Double -> intent.putExtra(key, v)
                    is Boolean -> intent.putExtra(key, v)
                    else -> intent.putExtra(key, v.toString())
                }
            }
            shown = launch(intent)
        }
        shown = follow(shown)
        println("on screen: ${shown.javaClass.name}")
        printTexts(shown.window.decorView)
        // A dialog on top is printed too, and it is what the PNG shows.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (dialog != null) {
            println("dialog on top: ${dialog.javaClass.name}")
            printTexts(dialog.window!!.decorView)
        }
        screenshot(dialog?.window?.decorView ?: shown.window.decorView, System.getProperty("run.png") ?: "target/screen.png")
    }

    // The app's screens, oldest first; one that has finished is not on screen.
    private val screens = ArrayList<Activity>()

    // Follows the screens the app started; intents for other apps are only printed. A permission
    // request is allowed, as a user would: granted and handed back to the activity that asked.
    private fun follow(current: Activity): Activity {
        // Added only once so repeated calls keep the oldest-first order.
        if (current !in screens) screens += current
        while (true) {
            // Drains the started-activity queue one intent at a time; once empty, the newest
            // unfinished screen is returned.
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: return screens.last { !it.isFinishing }
            if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // The newest unfinished screen with a recorded permission request is the one
                // answered.
                val asker = screens.last { !it.isFinishing && shadowOf(it).lastRequestedPermission != null }
                val request = shadowOf(asker).lastRequestedPermission
                println("permissions allowed: ${request.requestedPermissions.joinToString()}")
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                // Every requested permission is reported granted, e.g. two permissions give an
                // array of two PERMISSION_GRANTED values.
                asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                settle()
            } else if (next.component == null) println("started outside the app: $next") else screens += launch(next)
        }
    }

    /**
     * The longer settle after the harness's own 500 ms one gives the new screen's replies and
     * delays time to arrive.
     */
    private fun launch(intent: Intent): Activity = AppHarness.start(intent).also { settle() }

    // Lets network replies and delays arrive.
    private fun settle() = AppHarness.settle(2000)

    private fun printTexts(view: View) {
        // Only shown, non-blank TextViews are printed, walking children depth-first in child
        // order.
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun screenshot(view: View, path: String) {
        // Sizes are at least 1 because a bitmap of zero width or height cannot be created, so a
        // view not yet laid out still gives a 1x1 image.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Parent folders are made first so a path into a new folder can be written; PNG is
        // lossless, so the quality of 100 has no effect.
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $path")
    }
}
