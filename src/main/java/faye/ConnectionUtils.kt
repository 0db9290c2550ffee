/*
 * Checks, through ActivityManager's running processes, whether a process named like this app's
 * package is at foreground importance; a null list counts as empty and gives false.
 */
package faye

import android.app.ActivityManager
import android.content.Context

object ConnectionUtils {

    /** True while this app's process is in the foreground. */
    fun isAppRunning(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses.orEmpty().any {
            it.processName == context.packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
