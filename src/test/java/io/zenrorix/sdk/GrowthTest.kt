/*
 * Tests the Zenrorix SDK against the harness server. It covers growthInit storing the init reply
 * and token, the score popup that startSurvey shows with its two submits, and the errors for a
 * missing key or token and for refused or body-less replies. GrowthConfig keeps appKey, authToken
 * and initResponse between calls, so each test sets what it needs first. activity gives a themed
 * host, init waits for growthInit's callback, and activities reads back the server's survey
 * records for this run's contact.
 */
package io.zenrorix.sdk

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evtavo.flutter.AppHarness
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GrowthTest {
    private val id = System.nanoTime().toString()
    private val appKey = "test-growth-key"

    private fun alertShows(text: String) =
        AppHarness.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == text }

    /**
     * The AppCompat theme is set on the instance before setup runs onCreate, since
     * AppCompatActivity refuses to start under a non-AppCompat theme.
     */
    private fun activity(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }.setup().get()

    /** growthInit with a fresh contact; returns what it called back. */
    private fun init(a: AppCompatActivity, key: String? = appKey, who: String = id): Result<InitResponseDataModel> {
        GrowthConfig.appKey = key
        var r: Result<InitResponseDataModel>? = null
        // The email carries capitals, yet activities finds it as ann<id>@mail.example, so the
        // stored address is lower-cased.
        GrowthConfig.growthInit(a, "Ann", "Lee", "s$who", "Ann$who@Mail.example", "555", true, "en") { r = it }
        AppHarness.waitUntil { r != null }
        // The result of waitUntil is not checked here; a callback that never came fails on r!!
        // instead.
        return r!!
    }

    private fun activities() = AppHarness.serve("/web/activities").getJSONArray("data").let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("emailid") == "ann$id@mail.example" }
    }

    @Test
    fun initStoresResponseAndTokenOrAlertsOnBadKey() {
        AppHarness.launch()
        val args = mapOf("appKey" to appKey, "firstName" to "Ann$id", "lastName" to "Lee", "storeId" to "s1",
            "email" to "a$id@mail.example", "phone" to "555", "isSurveyNow" to true, "languageCode" to "en")
        // The channel call answers success at once, and the init reply is awaited below.
        assertEquals("success", AppHarness.call("initializeZenroRix", args).kind)
        assertTrue(AppHarness.waitUntil { GrowthConfig.initResponse?.firstname == "Ann$id" })
        val token = GrowthConfig.authToken
        assertEquals(77, GrowthConfig.initResponse!!.campaignid)
        assertEquals("How likely are you to recommend Evtavo to a friend?", GrowthConfig.initResponse!!.nps!!.displayQuestion)

        // The 404 for an unknown key shows as an alert and leaves the stored reply and token as
        // they were.
        AppHarness.call("initializeZenroRix", args + ("appKey" to "no-such-key"))
        assertTrue(alertShows("Zenrorix Init Failed: Server Error: 404"))
        assertEquals("Ann$id", GrowthConfig.initResponse!!.firstname)
        assertEquals(token, GrowthConfig.authToken)
    }

    @Test
    fun surveyPopupSubmitsScoreThenFeedback() {
        val a = activity()
        assertTrue(init(a).isSuccess)
        GrowthConfig.startSurvey(a)
        var popup: ScorePopupDialogFragment? = null
        // The fragment can be found before its view exists, so the wait is on the view.
        assertTrue(AppHarness.waitUntil {
            popup = a.supportFragmentManager.findFragmentByTag("ScorePopup") as ScorePopupDialogFragment?
            popup?.view != null
        })
        val v = popup!!.requireView()
        val green = Color.parseColor("#2e7d32")
        assertEquals("How likely are you to recommend Evtavo to a friend?", v.findViewById<TextView>(R.id.titleLabel).text.toString())
        assertEquals("Not likely", v.findViewById<TextView>(R.id.notLikelyLabel).text.toString())
        assertEquals("Very likely", v.findViewById<TextView>(R.id.likelyLabel).text.toString())
        assertEquals(green, (v.findViewById<Button>(R.id.submitButton).background as ColorDrawable).color)

        val scores = v.findViewById<LinearLayout>(R.id.scoresContainer)
        // Child 6 is the seventh button and gives a score of 7, so a score is its index plus one.
        scores.getChildAt(6).performClick()
        // Buttons up to and including the picked one show white text, and the three above it show
        // green.
        assertEquals(List(10) { if (it < 7) Color.WHITE else green },
            List(10) { (scores.getChildAt(it) as Button).currentTextColor })
        // The score is sent at the tap, before any feedback is given.
        assertTrue(AppHarness.waitUntil { activities().firstOrNull()?.optInt("score") == 7 })
        assertTrue(AppHarness.waitUntil { v.findViewById<EditText>(R.id.feedbackTextView).visibility == View.VISIBLE })
        assertEquals("What could we do better?", v.findViewById<TextView>(R.id.titleLabel).text.toString())

        v.findViewById<EditText>(R.id.feedbackTextView).setText("Faster please")
        v.findViewById<Button>(R.id.submitButton).performClick()
        assertTrue(alertShows("Thank you for your feedback!"))
        // single shows that the feedback joined the score's record instead of adding a second one.
        val done = activities().single()
        assertEquals(7, done.getInt("score"))
        assertEquals("Faster please", done.getString("feedback"))
    }

    @Test
    fun aButtonColorTheParserRejectsKeepsTheDefault() {
        // Color.parseColor needs a leading # for hex, so "2e7d32" is rejected and the button keeps
        // #3baad9.
        GrowthConfig.saveInitResponse(Gson().fromJson("{\"nps\":{\"buttoncolor\":\"2e7d32\"}}", InitResponseDataModel::class.java))
        val a = activity()
        GrowthConfig.showScorePopup(a) { _, _ -> }
        AppHarness.settle(100)
        val v = a.supportFragmentManager.findFragmentByTag("ScorePopup")!!.requireView()
        assertEquals(Color.parseColor("#3baad9"), (v.findViewById<Button>(R.id.submitButton).background as ColorDrawable).color)
    }

    @Test
    fun missingKeyOrTokenAndRefusedOrBodylessRepliesFail() = runBlocking {
        val a = activity()
        assertEquals("App Key is null", init(a, key = null).exceptionOrNull()!!.message)
        GrowthConfig.appKey = appKey
        GrowthConfig.authToken = null
        assertEquals("SDK not initialized: Missing AuthToken", SubmitAPI.submitSurvey(3, null).exceptionOrNull()!!.message)
        GrowthConfig.startSurvey(a)
        assertTrue(alertShows("Failed to start survey: SDK not initialized properly: Missing AuthToken"))

        // An unknown token is refused with 401 on both the submit and the start path.
        GrowthConfig.authToken = "forged"
        assertEquals("Submit failed with code: 401", SubmitAPI.submitSurvey(3, null).exceptionOrNull()!!.message)
        GrowthConfig.startSurvey(a)
        assertTrue(alertShows("Failed to start survey: Survey failed with code: 401"))

        // A contact who answered gets no new survey: a 204 without a body
        assertTrue(init(a).isSuccess)
        // Score 9 completes this contact's survey, which is why the next start gets the 204.
        assertTrue(SubmitAPI.submitSurvey(9, null).isSuccess)
        GrowthConfig.startSurvey(a)
        assertTrue(alertShows("Failed to start survey: Survey failed with code: 204"))
    }
}
