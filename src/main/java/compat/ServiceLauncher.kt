/*
 * Starts a service in the foreground through startForegroundService from API 26, and through
 * startService on older releases, where that call does not exist.
 */
package compat

import android.content.Context
import android.content.Intent
import android.os.Build

object ServiceLauncher {
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
