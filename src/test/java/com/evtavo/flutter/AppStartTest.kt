/*
 * Checks what app start does. onCreate removes the carousel images entry from the Flutter shared
 * preferences and keeps the other entries. A launched activity then stays open, and its channel
 * answers an unknown method with notImplemented.
 */
package com.evtavo.flutter

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startDropsCarouselImagesAndOpensTheChannel() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putString("flutter.carousel_images", "[1]").putString("flutter.other", "kept").commit()
        // The runner has already created the application, so onCreate is called again after the
        // preferences are seeded.
        app.onCreate()
        assertFalse(prefs.contains("flutter.carousel_images"))
        assertEquals("kept", prefs.getString("flutter.other", null))

        val activity = AppHarness.launch()
        assertFalse(activity.isFinishing)
        assertEquals("notImplemented", AppHarness.call("noSuchMethod").kind)
        // When no login backup is stored, consumeNotpBackup succeeds with a null value rather than
        // failing.
        assertEquals(AppHarness.Reply("success", null), AppHarness.call("consumeNotpBackup"))
    }
}
