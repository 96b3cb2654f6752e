package loader

import android.database.Cursor
import dalvik.system.DelegateLastClassLoader
import dalvik.system.PathClassLoader

class ModuleLoadException(message: String) : Exception(message)

/** Keeps a module cursor open for later lookups on the same thread. */
class CursorHolder {
    @JvmField var cursor: Cursor? = null
}

object LoaderCache {
    @Volatile
    internal var loader: ClassLoader? = null

    @JvmStatic
    fun cachedClassLoader(): ClassLoader? = loader
}

object DelegateLoaders {
    /** Throws ClassNotFoundException where the platform has no DelegateLastClassLoader. */
    @JvmStatic
    fun ensureAvailable() {
        // Loading by name fails fast on platforms without DelegateLastClassLoader, before anything
        // refers to the class directly.
        Class.forName("dalvik.system.DelegateLastClassLoader")
    }

    /**
     * Classes in dexPath are looked up before the parent's, unlike ModuleClassLoader, which asks
     * the parent first.
     */
    @JvmStatic
    fun create(dexPath: String?, parent: ClassLoader): ClassLoader = DelegateLastClassLoader(dexPath, parent)
}

class ModuleClassLoader(dexPath: String?, parent: ClassLoader) : PathClassLoader(dexPath, parent)
