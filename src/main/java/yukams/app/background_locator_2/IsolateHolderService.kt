/*
 * A service that, on a START intent, creates a low-importance notification channel. It then builds
 * an ongoing notification from the intent's settings extras and moves itself to the foreground.
 * Any other action, including a null intent on a sticky restart, leaves it started but not in the
 * foreground.
 */
package yukams.app.background_locator_2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps the locator running in the foreground, behind a notification built from the START intent. */
class IsolateHolderService : Service() {

    /**
     * Binding is refused, so clients can only start it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, so no foreground notification is posted then.
        if (intent?.action == "START") {
            startForeground(NOTIFICATION_ID, buildNotification(intent))
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun buildNotification(intent: Intent): Notification {
        // NotificationChannel needs API 26. Creating a channel whose id already exists updates its
        // name instead of adding a second channel.
        val channel = NotificationChannel(CHANNEL_ID,
                intent.getStringExtra("settings_android_notificationChannelName"), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // getIdentifier returns 0 when no mipmap has that name.
        val icon = resources.getIdentifier(intent.getStringExtra("settings_android_notificationIcon"), "mipmap", packageName)
        // The color is read as a Long, so an Int extra falls back to 0. toInt keeps the low 32
        // bits, e.g. 0xFF00FF00 becomes the ARGB int -16711936.
        return Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(intent.getStringExtra("settings_android_notificationTitle"))
                .setContentText(intent.getStringExtra("settings_android_notificationMsg"))
                .setStyle(Notification.BigTextStyle().bigText(intent.getStringExtra("settings_android_notificationBigMsg")))
                .setSmallIcon(icon)
                .setColor(intent.getLongExtra("settings_android_notificationIconColor", 0L).toInt())
                .setOngoing(true)
                .build()
    }

    companion object {
        private const val CHANNEL_ID = "app.locator.isolate"
        /**
         * startForeground rejects id 0, so this must stay nonzero.
         */
        private const val NOTIFICATION_ID = 1
    }
}
