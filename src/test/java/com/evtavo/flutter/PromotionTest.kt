/*
 * Checks the chat SDK's promotional dialog. When shown from Dart, it renders each page's title,
 * description and button, with page dots for more than one page. Tapping a button closes the
 * dialog and starts AdvanceSpecService, which reports the click to the test server. When shown
 * directly with one page, the dots are hidden, and with returns null for a finishing activity.
 */
package com.evtavo.flutter

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.sydedex.database.CommonData
import com.sydedex.dialog.PromotionalDialog
import com.sydedex.model.promotionalPopupData.PromotionData
import com.sydedex.service.AdvanceSpecService
import faye.ConnectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromotionTest {
    /**
     * One page per title, each on channel 20 with a single button labelled Open plus the title,
     * whose link ends in that title.
     */
    private fun promo(vararg titles: String) = """{"data":[${titles.joinToString { """{"channel_id":20,"title":"$it","description":"Half price",
        "buttons":[{"title":"Open $it","url":"https://shop.example/$it"}]}""" }}]}"""

    /**
     * Depth-first list of the view and all its descendants, parents before children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(d: Dialog) = views(d.window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Clicks the first view in that order whose text equals text, and throws if there is none.
     */
    private fun click(d: Dialog, text: String) = views(d.window!!.decorView).first { (it as? TextView)?.text == text }.performClick()

    /**
     * 0 when the dots are hidden or never laid out.
     */
    private fun indicatorHeight(d: Dialog) = d.findViewById<View>(com.sydedex.R.id.viewPagerIndicator).measuredHeight

    @Test
    fun dartShowsThePromotionAndAButtonIsReported() {
        val activity = AppHarness.signIn("k8")
        // Two pages, so the dots must show.
        assertEquals("success", AppHarness.call("showPromotionalDialog", mapOf("data" to promo("Deal", "More"))).kind)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog).containsAll(listOf("Deal", "Half price", "Open Deal")))
        assertTrue(indicatorHeight(dialog) > 0)
        click(dialog, "Open Deal")
        assertFalse(dialog.isShowing)
        // Robolectric only records the service start, so the test builds the service from that
        // intent and runs its start command itself.
        val started = shadowOf(activity).nextStartedService
        Robolectric.buildService(AdvanceSpecService::class.java, started).create().startCommand(0, 1)
        val user = CommonData.getUserDetails().data.en_user_id
        // The server's list must hold a click by this user on channel 20, with the tapped button's
        // link as the first opened link.
        assertTrue(AppHarness.waitUntil {
            AppHarness.serve("/api/apps/advanceSpec").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .any { it.optString("en_user_id") == user && it.optInt("is_clicked") == 1 && it.optInt("channel_id") == 20
                    && it.optJSONArray("open_links")?.getString(0) == "https://shop.example/Deal" }
        })
        // Closes the socket opened by the sign-in.
        ConnectionManager.onClose()
    }

    @Test
    fun onePageHasNoDotsAndNoCallbackIsNeeded() {
        val activity = AppHarness.launch()
        val data = Gson().fromJson(promo("Solo"), PromotionData::class.java)
        // Shown straight from Kotlin with a single page, so nothing from Dart is involved.
        val dialog = PromotionalDialog.with(activity, data)!!.show()!!
        AppHarness.settle(100)
        assertEquals(0, indicatorHeight(dialog))
        click(dialog, "Open Solo")
        assertFalse(dialog.isShowing)
        // The started service is flagged as coming from the promotion dialog.
        assertTrue(shadowOf(activity).nextStartedService.getBooleanExtra("isPromotionDialog", false))
        activity.finish()
        // Once the activity is finishing, with returns null, so no dialog is built over a closing
        // screen.
        assertNull(PromotionalDialog.with(activity, data))
    }
}
