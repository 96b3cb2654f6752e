/*
 * Backs a location plugin whose instances and companion serve unrelated jobs. The companion stores
 * a callback-dispatcher handle in shared preferences and starts the isolate-holding foreground
 * service with settings copied from an argument map. As an InstanceSource, each instance's get()
 * builds either a TaskExecutor or SchedulerSettings, depending on its kind. selectModule settles
 * once per process, under a lock on ModuleLoader, whether the V2 class-loader path is usable, then
 * gets a remote module version through it or through a remote loader's binder calls, and falls
 * back to a bundled descriptor. removeLocationCallback removes a listener entry under the client's
 * callback lock and can ask the location service, one-way, to unregister it, reporting through a
 * ResultSource.
 */
package app.locator

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.RemoteException
import android.util.Base64
import android.util.Log
import binder.RemoteProxy
import channels.CallChannel
import channels.CallCodec
import checks.Checks
import com.google.android.gms.dynamite.DynamiteModule.DynamiteLoaderClassLoader
import common.ApiFeature
import common.TimeSource
import compat.ServiceLauncher
import core.HostManager
import core.TaskExecutor
import engine.Messenger
import events.EventSink
import handlers.CallHandler
import inject.InstanceSource
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import listeners.ListenerId
import loader.DelegateLoaders
import loader.LoaderCache
import loader.ModuleClassLoader
import loader.ModuleLoadException
import loader.ModuleLoader
import location.CallbackRequest
import location.LocationClient
import location.LocationServiceProxy
import location.ParcelWriter
import location.ResultCallback
import location.StatusCallback
import location.UpdateRequest
import modules.SelectionResult
import parcels.ParcelUtils
import priority.DeliveryPriority
import scheduling.PriorityConfig
import scheduling.ScheduleFlag
import scheduling.SchedulerSettings
import tasks.ResultSource
import wrapper.WrappedObject
import yukams.app.background_locator_2.IsolateHolderService

/**
 * Every constructor delegates to the primary one, so kind alone decides what get() builds: kind 1
 * gives a TaskExecutor and any other value gives SchedulerSettings.
 */
public class LocatorPlugin(@JvmField val kind: Int) : InstanceSource, EventSink {

    /**
     * extra is not stored; only kind survives.
     */
    constructor(kind: Int, extra: Any?) : this(kind)

    /**
     * Sets kind to 7; the host manager is not kept and the list is created and discarded.
     */
    constructor(hostManager: HostManager) : this(7) {
        CopyOnWriteArrayList<Any>()
    }

    /**
     * Uses kind 2 and routes calls on the deferred-component channel to a CallHandler bound to
     * this instance. HostManager.current()!! throws when no current host exists, so construction
     * fails after the handler is already registered.
     */
    constructor(messenger: Messenger) : this(2) {
        val handler = CallHandler(4, this)
        CallChannel(messenger, "flutter/deferredcomponent", CallCodec.INSTANCE, null).setHandler(handler)
        HostManager.current()!!
        HashMap<Any, Any>()
    }

    companion object {
        @JvmField
        var current: LocatorPlugin? = null

        @JvmField
        var secondary: LocatorPlugin? = null

        /**
         * Built eagerly with kind 14, which get() treats like any non-1 kind, so it yields
         * SchedulerSettings.
         */
        @JvmField
        val SHARED = LocatorPlugin(14)

        /**
         * The lock on the companion ensures concurrent first calls create a single instance; code
         * that assigns current directly bypasses that lock.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): LocatorPlugin {
            if (current == null) {
                current = LocatorPlugin(0)
            }
            return current!!
        }

        @JvmStatic
        fun saveCallbackDispatcher(context: Context, args: Map<String, Any>) {
            // The cast throws when the key is missing or holds a non-Long value such as a boxed
            // Integer, and then nothing is saved.
            val callbackHandle = args["callbackDispatcher"] as Long
            // This is the same preferences file that startIsolateService reads; apply() commits in
            // the background, so a read issued right afterwards still sees the new value in
            // memory.
            context.getSharedPreferences("SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("CALLBACK_DISPATCHER_HANDLE_KEY", callbackHandle)
                    .apply()
        }

        @JvmStatic
        fun startIsolateService(context: Context, args: Map<String, Any>) {
            Log.e("BackgroundLocatorPlugin", "startIsolateService")
            val intent = Intent(context, IsolateHolderService::class.java)
            intent.setAction("START")
            // as? gives null for absent or mistyped values, so each extra is still written, just
            // as null. The nullable Long, Int and Double values go through the Serializable
            // overload, not the primitive ones.
            intent.putExtra("settings_android_notificationChannelName", args["settings_android_notificationChannelName"] as? String)
            intent.putExtra("settings_android_notificationTitle", args["settings_android_notificationTitle"] as? String)
            intent.putExtra("settings_android_notificationMsg", args["settings_android_notificationMsg"] as? String)
            intent.putExtra("settings_android_notificationBigMsg", args["settings_android_notificationBigMsg"] as? String)
            intent.putExtra("settings_android_notificationIcon", args["settings_android_notificationIcon"] as? String)
            intent.putExtra("settings_android_notificationIconColor", args["settings_android_notificationIconColor"] as? Long)
            intent.putExtra("settings_interval", args["settings_interval"] as? Int)
            intent.putExtra("settings_accuracy", args["settings_accuracy"] as? Int)
            intent.putExtra("settings_distanceFilter", args["settings_distanceFilter"] as? Double)

            // The wake lock time is added only when the key exists; a present key holding null or
            // a non-Int value makes the cast throw before the service starts.
            if (args.containsKey("settings_android_wakeLockTime")) {
                val wakeLockTime = args["settings_android_wakeLockTime"] as Int
                intent.putExtra("settings_android_wakeLockTime", wakeLockTime)
            }

            val pref = context.getSharedPreferences("SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
            // contains() separates an absent key from a stored 0. Only presence matters: the
            // service receives a boolean flag, never the handle itself.
            val initHandle = if (pref.contains("INIT_CALLBACK_HANDLE_KEY")) pref.getLong("INIT_CALLBACK_HANDLE_KEY", 0L) else null
            if (initHandle != null) {
                intent.putExtra("settings_init_pluggable", true)
            }
            val disposeHandle = if (pref.contains("DISPOSE_CALLBACK_HANDLE_KEY")) pref.getLong("DISPOSE_CALLBACK_HANDLE_KEY", 0L) else null
            if (disposeHandle != null) {
                intent.putExtra("settings_disposable_pluggable", true)
            }

            ServiceLauncher.startForegroundService(context, intent)
        }
    }

    override fun onEvent(code: Int, payload: Serializable?) {}

    @Throws(IOException::class)
    fun serializeList(list: List<Any>): String {
        val byteOutStream = ByteArrayOutputStream()
        ObjectOutputStream(byteOutStream).run {
            writeObject(list)
            flush()
        }
        return Base64.encodeToString(byteOutStream.toByteArray(), Base64.DEFAULT)
    }

    override fun onClosed() {}

    // Chooses the remote module when one is available, otherwise the bundled one
    fun selectModule(context: Context, moduleId: String, versions: TimeSource): SelectionResult {
        // selection ends as 1 for remote, as -1 for local, and keeps its default when neither
        // version is found.
        val result = SelectionResult()
        // The labelled block yields the remote version, with 0 meaning none; return@remote leaves
        // only this block, never selectModule.
        val remoteVersion: Int = run remote@{
            try {
                var useV2: Boolean? = null
                // The class lock makes the V2 decision once per process; once ModuleLoader.useV2
                // is non-null, the reflection below is skipped.
                synchronized(ModuleLoader::class.java) {
                    useV2 = ModuleLoader.useV2
                    if (useV2 == null) {
                        try {
                            // Reads the static sClassLoader field by reflection, from the class as
                            // loaded through the application's own class loader.
                            val classLoaderField = context.applicationContext.classLoader
                                    .loadClass(DynamiteLoaderClassLoader::class.java.name)
                                    .getDeclaredField("sClassLoader")
                            // Locking on the field's declaring class guards every read and write
                            // of that static field made here.
                            synchronized(classLoaderField.declaringClass) {
                                val loader = classLoaderField.get(null) as ClassLoader?
                                if (loader === ClassLoader.getSystemClassLoader()) {
                                    useV2 = false
                                } else if (loader != null) {
                                    try {
                                        ModuleLoader.installClassLoader(loader)
                                    } catch (e: ModuleLoadException) {
                                    }
                                    useV2 = true
                                } else {
                                    // Returning 0 here skips the assignment that caches useV2, so
                                    // the next call runs this decision again.
                                    if (!ModuleLoader.isLoaderAvailable(context)) {
                                        return@remote 0
                                    }
                                    if (!ModuleLoader.disabled && !java.lang.Boolean.TRUE.equals(null)) {
                                        try {
                                            // The version is queried before any loader is built.
                                            // If loaderPath is null or empty, this version is
                                            // still returned, but useV2 stays uncached.
                                            val queriedVersion = ModuleLoader.queryRemoteVersion(context, moduleId, true, true)
                                            val path = ModuleLoader.loaderPath
                                            if (path != null && !path.isEmpty()) {
                                                // A cached class loader is reused. Otherwise API 29
                                                // and above use DelegateLoaders and older releases
                                                // use ModuleClassLoader, both parented to the system
                                                // loader.
                                                var moduleClassLoader: ClassLoader? = LoaderCache.cachedClassLoader()
                                                if (moduleClassLoader == null) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                        DelegateLoaders.ensureAvailable()
                                                        val dexPath = ModuleLoader.loaderPath
                                                        Checks.checkNotNull(dexPath)
                                                        moduleClassLoader = DelegateLoaders.create(dexPath,
                                                                ClassLoader.getSystemClassLoader())
                                                    } else {
                                                        val dexPath = ModuleLoader.loaderPath
                                                        Checks.checkNotNull(dexPath)
                                                        moduleClassLoader = ModuleClassLoader(dexPath, ClassLoader.getSystemClassLoader())
                                                    }
                                                }
                                                ModuleLoader.installClassLoader(moduleClassLoader)
                                                // Storing the new loader in the static field makes
                                                // later processes' checks find a non-system loader
                                                // and take the install branch.
                                                classLoaderField.set(null, moduleClassLoader)
                                                ModuleLoader.useV2 = true
                                            }
                                            return@remote queriedVersion
                                        } catch (e: ModuleLoadException) {
                                            // Storing the system loader marks V2 as failed, so
                                            // later checks of the field settle on false at once.
                                            classLoaderField.set(null, ClassLoader.getSystemClassLoader())
                                            useV2 = false
                                        }
                                    } else {
                                        classLoaderField.set(null, ClassLoader.getSystemClassLoader())
                                        useV2 = false
                                    }
                                }
                            }
                        } catch (e: ClassNotFoundException) {
                            // Any of the three reflection failures ends with useV2 false, which is
                            // then cached like a success.
                            Log.w("DynamiteModule", "Failed to load module via V2: $e")
                            useV2 = false
                        } catch (e: IllegalAccessException) {
                            Log.w("DynamiteModule", "Failed to load module via V2: $e")
                            useV2 = false
                        } catch (e: NoSuchFieldException) {
                            Log.w("DynamiteModule", "Failed to load module via V2: $e")
                            useV2 = false
                        }
                        ModuleLoader.useV2 = useV2
                    }
                }
                // The !! cannot fail here: the cached value was non-null, or every branch that
                // falls through assigned useV2.
                if (useV2!!) {
                    return@remote try {
                        ModuleLoader.queryRemoteVersion(context, moduleId, true, false)
                    } catch (e: ModuleLoadException) {
                        Log.w("DynamiteModule", "Failed to retrieve remote module version: " + e.message)
                        0
                    }
                }
                // The legacy path needs a remote loader; without one the remote version is 0.
                val remoteLoader = ModuleLoader.getRemoteLoader(context) ?: return@remote 0
                var cursor: Cursor? = null
                var version = 0
                try {
                    // The first int of this reply is read as the loader's version, and the parcel
                    // is recycled once it has been read.
                    val versionParcel = remoteLoader.transact(remoteLoader.obtainParcel(), 6)
                    val loaderVersion = versionParcel.readInt()
                    versionParcel.recycle()
                    // Loaders below version 3 are asked through an older call that carries the
                    // wrapped context, the module id and 1. The transaction code is 5 for loader
                    // version 2 and 3 otherwise.
                    if (loaderVersion < 3) {
                        if (loaderVersion == 2) {
                            Log.w("DynamiteModule", "IDynamite loader version = 2, no high precision latency measurement.")
                        } else {
                            Log.w("DynamiteModule", "IDynamite loader version < 2, falling back to getModuleVersion2")
                        }
                        val wrappedContext = WrappedObject(context)
                        val request = remoteLoader.obtainParcel()
                        ParcelUtils.writeInterface(request, wrappedContext)
                        request.writeString(moduleId)
                        request.writeInt(1)
                        val reply = remoteLoader.transact(request, if (loaderVersion == 2) 5 else 3)
                        version = reply.readInt()
                        reply.recycle()
                        return@remote version
                    }
                    // A cursor already held from an earlier lookup is read at column 0 without
                    // moving, so it must still be on its first row.
                    val holder = ModuleLoader.cursorHolder.get()
                    if (holder != null) {
                        val cachedCursor = holder.cursor
                        if (cachedCursor != null) {
                            return@remote cachedCursor.getInt(0)
                        }
                    }
                    val queried = WrappedObject.unwrap(remoteLoader.queryForModule(WrappedObject(context), moduleId,
                            true, ModuleLoader.queryStartTime.get())) as Cursor?
                    cursor = queried
                    // A null or empty cursor leaves version at 0, which makes selectModule try the
                    // bundled module.
                    if (queried == null || !queried.moveToFirst()) {
                        Log.w("DynamiteModule", "Failed to retrieve remote module version.")
                    } else {
                        version = queried.getInt(0)
                        // Only a positive version is worth caching, and only when the holder has
                        // no cursor yet, so an existing cached cursor is never replaced.
                        if (version > 0) {
                            val currentHolder = ModuleLoader.cursorHolder.get()
                            if (currentHolder != null && currentHolder.cursor == null) {
                                // The holder keeps this cursor open for later lookups
                                currentHolder.cursor = queried
                                // Clearing the local reference stops the close() below from
                                // closing the cursor the holder now owns.
                                cursor = null
                            }
                        }
                    }
                } catch (e: RemoteException) {
                    // A binder failure counts as no remote module; the cursor, if any, is still
                    // closed after the try.
                    Log.w("DynamiteModule", "Failed to retrieve remote module version: " + e.message)
                    version = 0
                } catch (e: Throwable) {
                    // Any other error closes the cursor before it reaches the outer handler.
                    cursor?.close()
                    throw e
                }
                cursor?.close()
                version
            } catch (e: Throwable) {
                try {
                    Checks.checkNotNull(context)
                } catch (e2: Exception) {
                    Log.e("CrashUtils", "Error adding exception to DropBox!", e2)
                }
                // Every failure not handled inside the block is rethrown, so selectModule returns
                // no result in that case.
                throw e
            }
        }
        result.remoteVersion = remoteVersion
        // For example, a remote version of 5 gives selection 1 and the bundled descriptor is never
        // read, so localVersion keeps its default.
        if (remoteVersion != 0) {
            result.selection = 1
        } else {
            var localVersion = 0
            try {
                // The descriptor class name is built from moduleId, and its static MODULE_ID and
                // MODULE_VERSION fields are read by reflection.
                val descriptor = context.applicationContext.classLoader
                        .loadClass("com.google.android.gms.dynamite.descriptors.$moduleId.ModuleDescriptor")
                val idField = descriptor.getDeclaredField("MODULE_ID")
                val versionField = descriptor.getDeclaredField("MODULE_VERSION")
                // A descriptor whose id does not match moduleId is logged and treated as version
                // 0.
                if (!Checks.equal(idField.get(null), moduleId)) {
                    Log.e("DynamiteModule",
                            "Module descriptor id '" + idField.get(null) + "' didn't match expected id '" + moduleId + "'")
                } else {
                    localVersion = versionField.getInt(null)
                }
            } catch (e: ClassNotFoundException) {
                Log.w("DynamiteModule", "Local module descriptor class for $moduleId not found.")
            } catch (e: Exception) {
                Log.e("DynamiteModule", "Failed to load module descriptor class: ${e.message}")
            }
            result.localVersion = localVersion
            // When both versions are 0, selection keeps its default, which means no module was
            // chosen.
            if (localVersion != 0) {
                result.selection = -1
            }
        }
        return result
    }

    override fun get(): Any {
        when (kind) {
            // Each call builds a new TaskExecutor backed by its own new single-thread executor.
            1 -> return TaskExecutor(0, Executors.newSingleThreadExecutor())
            else -> {
                val clock = TimeSource()
                // Delays per priority, in milliseconds
                val configs = HashMap<DeliveryPriority, PriorityConfig>()
                val defaultFlags = Collections.emptySet<ScheduleFlag>()
                if (defaultFlags == null) {
                    throw NullPointerException("Null flags")
                }
                // DEFAULT uses 30000 ms, or 30 s, and 86400000 ms, or one day; HIGHEST below uses
                // 1 s and one day.
                configs[DeliveryPriority.DEFAULT] = PriorityConfig(30000L, 86400000L, defaultFlags)
                val highestFlags = Collections.emptySet<ScheduleFlag>()
                if (highestFlags == null) {
                    throw NullPointerException("Null flags")
                }
                configs[DeliveryPriority.HIGHEST] = PriorityConfig(1000L, 86400000L, highestFlags)
                if (Collections.emptySet<ScheduleFlag>() == null) {
                    throw NullPointerException("Null flags")
                }
                val idleFlags = Collections.unmodifiableSet(HashSet(Arrays.asList(ScheduleFlag.DEVICE_IDLE)))
                if (idleFlags == null) {
                    throw NullPointerException("Null flags")
                }
                // VERY_LOW uses one day for both values and is the only priority that carries the
                // DEVICE_IDLE flag.
                configs[DeliveryPriority.VERY_LOW] = PriorityConfig(86400000L, 86400000L, idleFlags)
                // Only three priorities are put in the map, so this throws whenever
                // DeliveryPriority declares more than those three values.
                if (configs.keys.size < DeliveryPriority.values().size) {
                    throw IllegalStateException("Not all priorities have been configured")
                }
                HashMap<Any, Any>()
                // Each call returns new settings with a fresh TimeSource; nothing is shared
                // between calls.
                return SchedulerSettings(clock, configs)
            }
        }
    }

    // Drops the registered callback and, when asked, unregisters it from the service
    fun removeLocationCallback(client: LocationClient, listenerId: ListenerId, unregister: Boolean, resultSource: ResultSource) {
        // Holding the callbacks lock makes the removal and any unregister request atomic with
        // respect to other code that takes the same lock.
        synchronized(client.callbacks) {
            val entry = client.callbacks.remove(listenerId)
            if (entry == null) {
                // An unknown listener id reports false and makes no service call.
                resultSource.setResult(false)
            } else {
                val slot = entry.listenerRef.getHolder()
                var feature: ApiFeature? = null
                // The listener is detached from its holder before any remote call, so this holds
                // even when unregistering later fails.
                slot.listener = null
                slot.listenerId = null
                if (unregister) {
                    // The service's callback-based feature is preferred when it is advertised at
                    // version 1 or higher.
                    val features = client.getAvailableFeatures()
                    if (features != null) {
                        for (i in features.indices) {
                            val candidate = features[i]
                            if ("location_updates_with_callback" == candidate.name) {
                                feature = candidate
                                break
                            }
                        }
                        if (feature != null && feature.getVersion() >= 1L) {
                            val proxy: RemoteProxy = client.getService() as LocationServiceProxy
                            // The tag identifies this entry by its identity hash, the same value
                            // for the same entry object.
                            val tag = "ILocationCallback@" + System.identityHashCode(entry)
                            val request = CallbackRequest(2, null, entry, null, tag)
                            val callback = StatusCallback(true, resultSource)
                            val parcel = proxy.obtainParcel()
                            ParcelWriter.writeParcelable(parcel, request)
                            parcel.writeStrongBinder(callback)
                            // The call is one-way; StatusCallback later writes the outcome into
                            // resultSource, and the return skips the fallback request.
                            proxy.transactOneway(parcel, 89)
                            return
                        }
                    }
                    // The fallback runs when the feature list is null, lacks the feature or
                    // reports a version below 1; ResultCallback carries the outcome.
                    val proxy: RemoteProxy = client.getService() as LocationServiceProxy
                    val callback = ResultCallback(resultSource)
                    val request = UpdateRequest(2, null, null, entry, null, callback, null)
                    val parcel = proxy.obtainParcel()
                    ParcelWriter.writeParcelable(parcel, request)
                    proxy.transactOneway(parcel, 59)
                } else {
                    // Without unregistering, removing the entry locally counts as success.
                    resultSource.setResult(true)
                }
            }
        }
    }
}
