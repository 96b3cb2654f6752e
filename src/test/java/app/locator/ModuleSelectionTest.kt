/*
 * Checks selectModule against Play Services served by a content provider. Three paths are covered:
 * remote selection through the loader path, bundled descriptors when the provider is absent, and
 * the remote loader binder when a class loader is already cached. The loader choice lives in
 * statics, so each test starts by clearing it.
 */
package app.locator

import com.google.android.gms.dynamite.DynamiteModule.DynamiteLoaderClassLoader
import common.TimeSource
import dalvik.system.DelegateLastClassLoader
import loader.ModuleLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import playservices.PlayServicesProvider

@RunWith(RobolectricTestRunner::class)
class ModuleSelectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plugin = LocatorPlugin(0)

    @Before
    fun forgetTheLoader() {
        // Both statics persist across tests in one process. Without this reset, a loader chosen
        // earlier would decide the next lookup.
        ModuleLoader.useV2 = null
        DynamiteLoaderClassLoader.sClassLoader = null
    }

    private fun playServices(loaderVersion: Int) =
            Robolectric.setupContentProvider(PlayServicesProvider::class.java, ModuleLoader.AUTHORITY).apply {
                modules["remote"] = 5
                loaderPath = "/data/app/loader.apk"
                this.loaderVersion = loaderVersion
            }

    /**
     * Returns selection, remote version and local version, in that order.
     */
    private fun select(moduleId: String) = plugin.selectModule(app, moduleId, TimeSource()).let {
        listOf(it.selection, it.remoteVersion, it.localVersion)
    }

    @Test
    fun remoteVersionIsSelectedThroughTheLoaderPath() {
        playServices(3)
        // With no cached loader, selection builds a DelegateLastClassLoader from the loader path,
        // stores it in sClassLoader and sets useV2 to true.
        assertEquals(listOf(1, 5, 0), select("remote"))
        assertTrue(DynamiteLoaderClassLoader.sClassLoader is DelegateLastClassLoader)
        assertEquals(true, ModuleLoader.useV2)
        // A second lookup reuses the cached loader and gives the same answer.
        assertEquals(listOf(1, 5, 0), select("remote"))
        // The provider does not serve bundled, so its bundled descriptor answers with version 3.
        assertEquals(listOf(-1, 0, 3), select("bundled"))
    }

    @Test
    fun bundledDescriptorIsSelectedWithoutPlayServices() {
        assertEquals(listOf(-1, 0, 3), select("bundled"))
        // The renamed descriptor's id is other, so it does not count for renamed, and absent has
        // no descriptor at all. Both give 0 in every field.
        assertEquals(listOf(0, 0, 0), select("renamed"))
        assertEquals(listOf(0, 0, 0), select("absent"))
    }

    @Test
    fun remoteLoaderAnswersByItsVersion() {
        for (loaderVersion in listOf(1, 2, 3)) {
            // Each iteration sets the statics, so they are cleared again first.
            forgetTheLoader()
            // A class loader already cached while useV2 is unset leads selection through the
            // remote loader binder. Loader versions 1 to 3 all give the same result and leave
            // useV2 false.
            DynamiteLoaderClassLoader.sClassLoader = ClassLoader.getSystemClassLoader()
            playServices(loaderVersion)
            assertEquals(listOf(1, 5, 0), select("remote"))
            assertEquals(false, ModuleLoader.useV2)
        }
    }
}
