/*
 * Runs each plug-in job once under Robolectric and prints what it produces. The jobs are: the
 * objects get() builds per kind, the kinds the constructors set, an answer on the
 * deferred-component channel, the stored dispatcher handle, the started foreground service with
 * its notification, a serialized list, module selection before and after Play Services is
 * reachable, and removal of a location callback.
 */
package app.locator

import android.content.Context
import channels.CallCodec
import channels.MethodCall
import common.ApiFeature
import common.TimeSource
import core.HostManager
import engine.EngineMessenger
import listeners.ListenerHolder
import listeners.ListenerId
import loader.ModuleLoader
import location.CallbackEntry
import location.LocationClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playservices.LocationServiceStandIn
import playservices.PlayServicesProvider
import scheduling.SchedulerSettings
import tasks.ResultSource
import yukams.app.background_locator_2.IsolateHolderService

/** The example: plays the hosts' part under Robolectric and runs each job once. Started by the README. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Kind 1 builds a TaskExecutor and kind 0 a SchedulerSettings, whose per-priority configs
        // are printed.
        println("get(): kind 1 -> ${LocatorPlugin(1).get().javaClass.simpleName}, kind 0 -> " +
                (LocatorPlugin(0).get() as SchedulerSettings).configs)
        // getInstance has kind 0, the (Int, extra) constructor keeps the given kind, and the
        // HostManager constructor gives kind 7.
        println("getInstance(): kind ${LocatorPlugin.getInstance().kind}, " +
                "(3, extra): kind ${LocatorPlugin(3, null).kind}, (HostManager): kind ${LocatorPlugin(HostManager()).kind}")

        val messenger = EngineMessenger()
        // The messenger constructor registers a handler on the deferred-component channel. It
        // needs a current HostManager, which the one created just above supplies, since each new
        // HostManager becomes the current one.
        LocatorPlugin(messenger)
        // The call travels as Java-serialized bytes, and the answer is the encoding of null.
        val answer = messenger.send("flutter/deferredcomponent", CallCodec.INSTANCE.encode(MethodCall("install", "maps")))
        println("call on flutter/deferredcomponent: answer of ${answer?.size} bytes, decoded: ${CallCodec.INSTANCE.decode(answer!!)}")

        // Stores the callbackDispatcher handle under CALLBACK_DISPATCHER_HANDLE_KEY in the
        // SHARED_PREFERENCES_KEY file, read back on the next line.
        LocatorPlugin.saveCallbackDispatcher(app, mapOf("callbackDispatcher" to 1234L))
        println("stored handle: " + app.getSharedPreferences("SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getLong("CALLBACK_DISPATCHER_HANDLE_KEY", 0))

        // The map becomes extras of a START intent. No icon color is given, so the notification
        // color stays 0.
        LocatorPlugin.startIsolateService(app, mapOf("settings_android_notificationChannelName" to "Locator",
                "settings_android_notificationTitle" to "Locator", "settings_android_notificationMsg" to "Tracking location",
                "settings_android_notificationIcon" to "ic_launcher"))
        // Robolectric only records started services, so the service is built and its
        // onStartCommand run by hand with the recorded intent.
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(IsolateHolderService::class.java, intent).create().startCommand(0, 1).get()
        // A foreground notification exists only because the intent's action was START.
        val notification = shadowOf(shadowOf(service).lastForegroundNotification)
        println("started ${intent.component?.shortClassName}, foreground: '${notification.contentTitle}: ${notification.contentText}'")

        // The text is Base64 of a Java-serialized list. trim drops the trailing newline that
        // Base64.DEFAULT adds.
        println("serializeList([north, 52.5]): " + LocatorPlugin(0).serializeList(listOf("north", 52.5)).trim())

        // Before the provider is registered, only a bundled descriptor can answer, giving
        // selection -1 and local version 3.
        val bundled = LocatorPlugin(0).selectModule(app, "bundled", TimeSource())
        // Registering the provider under the loader authority makes Play Services reachable. It
        // serves maps at version 9 with a loader path.
        val playServices = Robolectric.setupContentProvider(PlayServicesProvider::class.java, ModuleLoader.AUTHORITY)
        playServices.modules["maps"] = 9
        playServices.loaderPath = "/data/app/loader.apk"
        val remote = LocatorPlugin(0).selectModule(app, "maps", TimeSource())
        println("selectModule: bundled -> selection ${bundled.selection}, local ${bundled.localVersion}; " +
                "maps -> selection ${remote.selection}, remote ${remote.remoteVersion}")

        val locationService = LocationServiceStandIn()
        // The client reports location_updates_with_callback at version 1. LocationTest shows this
        // routes the removal through transaction 89 instead of 59.
        val client = LocationClient(locationService, arrayOf(ApiFeature("location_updates_with_callback", 1)))
        val id = ListenerId("listener", "LocationCallback")
        val entry = CallbackEntry(ListenerHolder("listener", id))
        client.callbacks[id] = entry
        // The service has to hold the entry. LocationTest shows that removing one it does not hold
        // completes with a RemoteException.
        locationService.registered.add(entry)
        val result = ResultSource()
        // unregister true asks the service to drop the callback. The service's status then settles
        // result through a status callback.
        LocatorPlugin(0).removeLocationCallback(client, id, true, result)
        println("removeLocationCallback: result ${result.getResult()}, service got ${locationService.received}")
    }
}
