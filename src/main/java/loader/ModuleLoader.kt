package loader

import android.content.Context
import android.net.Uri
import android.os.SystemClock

/** Reaches the modules that Play Services serves, through its content provider. */
object ModuleLoader {
    const val AUTHORITY = "com.google.android.gms.chimera"

    /** Whether modules load through a class loader of Play Services; null until decided. */
    @JvmField var useV2: Boolean? = null
    @JvmField var disabled = false
    /** The loader path that the last query asked for returned. */
    @JvmField var loaderPath: String? = null
    /**
     * Per thread, so lookups on different threads keep their own cursor.
     */
    @JvmField val cursorHolder = ThreadLocal<CursorHolder>()
    @JvmField val queryStartTime = ThreadLocal<Long>()

    @JvmStatic
    fun installClassLoader(loader: ClassLoader) {
        LoaderCache.loader = loader
    }

    /**
     * Only checks that the provider exists; the client is released at once.
     */
    @JvmStatic
    fun isLoaderAvailable(context: Context): Boolean =
            context.contentResolver.acquireContentProviderClient(AUTHORITY)?.also { it.close() } != null

    /** The module's version in Play Services, and with [withPath] its loader path in [loaderPath]. */
    @JvmStatic
    fun queryRemoteVersion(context: Context, moduleId: String, recordStart: Boolean, withPath: Boolean): Int {
        // The start time is per thread, so concurrent lookups do not overwrite each other's.
        if (recordStart) {
            queryStartTime.set(SystemClock.elapsedRealtime())
        }
        // The column order fixes the indexes read below: version at 0, loaderPath at 1.
        val columns = if (withPath) arrayOf("version", "loaderPath") else arrayOf("version")
        context.contentResolver.query(Uri.parse("content://$AUTHORITY/api/$moduleId"), columns, null, null, null).use {
            // A null cursor and an empty one both mean the version is unknown, and both throw.
            if (it == null || !it.moveToFirst()) {
                throw ModuleLoadException("Failed to query the module version of $moduleId.")
            }
            if (withPath) {
                loaderPath = it.getString(1)
            }
            return it.getInt(0)
        }
    }

    /**
     * Null when the provider is absent, or when its answer carries no loader binder.
     */
    @JvmStatic
    fun getRemoteLoader(context: Context): RemoteLoader? =
            context.contentResolver.acquireContentProviderClient(AUTHORITY)?.use { it.call("getLoader", null, null) }
                    ?.getBinder("loader")?.let { RemoteLoader(it) }
}
