/*
 * On each process start, before any activity runs, removes the flutter.carousel_images entry from
 * the FlutterSharedPreferences store, so a value saved in one run is gone at the start of the
 * next.
 */
package com.evtavo.flutter

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Clear the specific key in SharedPreferences
        val sharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("flutter.carousel_images").apply()
    }
}
