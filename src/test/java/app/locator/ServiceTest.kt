/*
 * Checks the two static helpers. The first saves the dispatcher handle to shared preferences. The
 * second starts the foreground service with the settings map copied into a START intent, and the
 * test then checks the notification that service shows.
 */
package app.locator

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yukams.app.background_locator_2.IsolateHolderService

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same file name the plug-in writes to, so reads here see its writes.
     */
    private val prefs = app.getSharedPreferences("SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)

    @Test
    fun saveCallbackDispatcherStoresTheHandle() {
        LocatorPlugin.saveCallbackDispatcher(app, mapOf("callbackDispatcher" to 42L))
        assertEquals(42L, prefs.getLong("CALLBACK_DISPATCHER_HANDLE_KEY", 0L))
        // A map without callbackDispatcher throws NullPointerException instead of storing a
        // default.
        assertThrows(NullPointerException::class.java) { LocatorPlugin.saveCallbackDispatcher(app, mapOf()) }
    }

    @Test
    fun startIsolateServiceStartsTheServiceInTheForeground() {
        // The icon color is a Long because the service reads it with getLongExtra. An Int there
        // would fall back to 0.
        val args = mapOf<String, Any>(
                "settings_android_notificationChannelName" to "Location",
                "settings_android_notificationTitle" to "Tracking",
                "settings_android_notificationMsg" to "Running",
                "settings_android_notificationIcon" to "ic_launcher",
                "settings_android_notificationIconColor" to 0xFF00FF00L,
                "settings_interval" to 5)
        LocatorPlugin.startIsolateService(app, args)
        var intent = shadowOf(app).nextStartedService
        assertEquals(IsolateHolderService::class.java.name, intent.component!!.className)
        assertEquals("START", intent.action)
        assertEquals(5, intent.getIntExtra("settings_interval", 0))
        // With no INIT_CALLBACK_HANDLE_KEY stored, neither pluggable flag is added to the intent.
        assertFalse(intent.hasExtra("settings_init_pluggable") || intent.hasExtra("settings_disposable_pluggable"))

        // Storing an init handle makes the next start carry settings_init_pluggable as true. No
        // dispose handle is stored, so the disposable flag stays absent.
        prefs.edit().putLong("INIT_CALLBACK_HANDLE_KEY", 7L).apply()
        LocatorPlugin.startIsolateService(app, args)
        intent = shadowOf(app).nextStartedService
        assertTrue(intent.getBooleanExtra("settings_init_pluggable", false))
        assertFalse(intent.hasExtra("settings_disposable_pluggable"))

        // This intent also has action START, so onStartCommand moves the service to the foreground
        // and its notification can be read.
        val service = Robolectric.buildService(IsolateHolderService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Tracking", shadowOf(notification).contentTitle)
        assertEquals("Running", shadowOf(notification).contentText)
        // 0xFF00FF00 read as an ARGB int is -16711936, the low 32 bits of the Long.
        assertEquals(0xFF00FF00.toInt(), notification.color)
    }
}
