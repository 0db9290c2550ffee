/*
 * Walks the WhatsApp login from the host's side against the test server. WaFlow signs the app in
 * and installs a fake WhatsApp package. It opens the login dialog through a Dart method, taps its
 * button to capture the session link launched for a result, and opens that link without following
 * redirects to read the app-scheme answer. signIn feeds the answer back as the activity result.
 * The tests then check what Dart is sent and how the dialog's label and closing behave. When the
 * result never returns, a resume recovers the session as a backup that Dart consumes and
 * acknowledges by id.
 */
package com.evtavo.flutter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.sydedex.database.CommonData
import com.sydedex.optless.WhatsappLoginButton
import io.flutter.plugin.common.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The WhatsApp login's host part: the app signed in, WhatsApp installed, the dialog's button, the browser. */
object WaFlow {
    fun start(whatsApp: Boolean = true): MainActivity {
        val activity = AppHarness.signIn("wa-key")
        // Without this package, Robolectric's package manager reports WhatsApp missing.
        // start(false) leaves it absent.
        if (whatsApp) shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        return activity
    }

    fun open(method: String = "whatsAppLogin", args: Map<String, Any?> = emptyMap()): WhatsappLoginButton {
        AppHarness.call(method, args)
        // The login button lives in the dialog the call just showed.
        return ShadowDialog.getLatestDialog().findViewById(R.id.whatsappLoginButton)
    }

    /** Taps [button]; the session link the app launched for a result, or null. */
    fun tap(activity: Activity, button: WhatsappLoginButton): Intent? {
        button.performClick()
        // Peeking leaves the entry in place, so the next line can still take it.
        AppHarness.waitUntil(2000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /** Opens the session link as the browser does; the redirect it answers. */
    fun confirm(link: Intent): String {
        val c = URL(link.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, so the app-scheme link stays readable in the Location
        // header.
        c.instanceFollowRedirects = false
        return c.getHeaderField("Location").also { c.disconnect() }
    }

    /**
     * Arguments of every call of method made to Dart, oldest first.
     */
    fun invoked(method: String) = DartSide.invoked.filter { it.method == method }.map { it.arguments }
}

@RunWith(RobolectricTestRunner::class)
class WhatsAppLoginTest {
    /**
     * Clears the pending timestamp a login leaves, so it does not carry into the next test.
     */
    @After
    fun clearPending() = CommonData.clearNotpPendingTimestamp()

    private fun signIn(activity: MainActivity, button: WhatsappLoginButton): String {
        val link = WaFlow.tap(activity, button)!!
        val sid = CommonData.getSessionId()
        // The link's path names the session id the SDK stored.
        assertEquals("/notp/session/$sid", link.data!!.path)
        val redirect = WaFlow.confirm(link)
        assertEquals("evtavo://notp?waId=$sid&status=success", redirect)
        // Hands the redirect back as the launched activity's result, the way the browser flow
        // ends.
        shadowOf(activity).receiveResult(link, Activity.RESULT_OK, Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        return sid
    }

    @Test
    fun loginSendsTheUserToDartAndMasksTheNumber() {
        val activity = WaFlow.start()
        val button = WaFlow.open()
        val label = button.getChildAt(0) as android.widget.TextView
        assertEquals("Login with WhatsApp", label.text)
        button.performClick()
        // The label switches to a waiting text as soon as the button is clicked.
        assertEquals("Please wait…", label.text)
        val sid = signIn(activity, button)
        assertTrue(AppHarness.waitUntil { WaFlow.invoked("getWhatsappCallback").isNotEmpty() })
        assertEquals(listOf(mapOf("sessionId" to sid, "name" to "Test User", "phoneNumber" to "+91 9876543210",
            "phone" to "9876543210", "code" to "+91")), WaFlow.invoked("getWhatsappCallback"))
        // The masked number keeps the first three and last two of the twelve digits of country
        // code plus number, with seven stars between.
        assertEquals("919*******10", label.text)
        // The dialog closes by itself after a delay, so three seconds of looper time are run
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun phoneVerificationEchoesTheEditedPhone() {
        val activity = WaFlow.start()
        // The edit-profile flag and the edited phone are passed in and must come back unchanged in
        // the callback.
        val sid = signIn(activity, WaFlow.open("whatsAppPhoneVerification", mapOf("isFromEditProfile" to true, "updatedPhone" to "5550001111")))
        assertTrue(AppHarness.waitUntil { WaFlow.invoked("getWhatsappVerificationCallback").isNotEmpty() })
        assertEquals(listOf(mapOf("sessionId" to sid, "name" to "Test User", "phoneNumber" to "+91 9876543210", "phone" to "9876543210",
            "code" to "+91", "isFromEditProfile" to true, "updatedPhone" to "5550001111")), WaFlow.invoked("getWhatsappVerificationCallback"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun recoveryOnResumeHandsTheSessionToDart() {
        val activity = WaFlow.start()
        val link = WaFlow.tap(activity, WaFlow.open())!!
        WaFlow.confirm(link) // signed in, but the result never comes back
        // Pausing and resuming while a login is pending makes the app recover the session and send
        // it to Dart as onNotpBackup.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        assertTrue(AppHarness.waitUntil { WaFlow.invoked("onNotpBackup").isNotEmpty() })
        val sent = WaFlow.invoked("onNotpBackup").single() as Map<*, *>
        assertTrue((sent["payload"] as String).contains("\"session_id\":\"${CommonData.getSessionId()}\""))
        // The pending timestamp reads 0 once recovery has handed the session over.
        assertEquals(0L, CommonData.getNotpPendingTimestamp())
        // The backup stays consumable until it is acknowledged by its id. After that, consume
        // answers success with null.
        assertEquals(AppHarness.Reply("success", sent), AppHarness.call("consumeNotpBackup"))
        AppHarness.call("ackNotpBackup", mapOf("id" to sent["id"]))
        assertEquals(AppHarness.Reply("success", null), AppHarness.call("consumeNotpBackup"))
    }

    @Test
    fun anOlderAckClearsNothingNewer() {
        val activity = AppHarness.launch()
        // Each persist returns its own id, and consume returns only the latest payload.
        val old = NotpBridge.persist(activity, "{\"a\":1}")
        val new = NotpBridge.persist(activity, "{\"a\":2}")
        // Acknowledging the older id leaves the newer payload in place.
        AppHarness.call("ackNotpBackup", mapOf("id" to old))
        assertEquals(mapOf("payload" to "{\"a\":2}", "id" to new), AppHarness.call("consumeNotpBackup").value)
        AppHarness.call("ackNotpBackup", mapOf("id" to new))
        assertEquals(null, AppHarness.call("consumeNotpBackup").value)
    }
}
