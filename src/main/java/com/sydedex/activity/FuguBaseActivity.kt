/*
 * Base class for the SDK screens. It checks whether a service is running, shows a one-button error
 * dialog, and forwards permission results to EasyPermissions after the framework's own handling.
 */
package com.sydedex.activity

import android.app.ActivityManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.sydedex.utils.easypermissions.EasyPermissions

// Base of the SDK screens: service check, error dialog, permission results to EasyPermissions.
open class FuguBaseActivity : AppCompatActivity() {

    /**
     * getRunningServices is deprecated, and for other apps' services it reports only this app's
     * own.
     */
    @Suppress("DEPRECATION")
    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Matches on the full class name.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    fun showErrorMessage(message: String, buttonText: String) {
        // Skips the dialog on a finishing activity, where showing a window can fail.
        if (isFinishing) return
        AlertDialog.Builder(this).setMessage(message).setCancelable(false)
            .setPositiveButton(buttonText) { dialog, _ -> dialog.dismiss() }.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first, then EasyPermissions receives the same arrays with this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
