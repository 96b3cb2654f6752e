/*
 * Checks removeLocationCallback in three ways: which cases send nothing to the service, which
 * transaction the removal uses depending on the client's features, and how the returned status
 * settles the ResultSource.
 */
package app.locator

import android.os.RemoteException
import common.ApiFeature
import listeners.ListenerHolder
import listeners.ListenerId
import location.CallbackEntry
import location.LocationClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playservices.LocationServiceStandIn
import tasks.ResultSource

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val service = LocationServiceStandIn()
    private val id = ListenerId("listener", "LocationCallback")
    private val holder = ListenerHolder("listener", id)
    private val entry = CallbackEntry(holder)
    private val plugin = LocatorPlugin(0)

    /**
     * Builds a fresh client holding the entry under id, then removes listenerId. The holder and
     * entry are shared within one test, so later calls see what earlier ones cleared.
     */
    private fun remove(features: Array<ApiFeature>?, unregister: Boolean = true, listenerId: ListenerId = id): ResultSource {
        val client = LocationClient(service, features)
        client.callbacks[id] = entry
        return ResultSource().also { plugin.removeLocationCallback(client, listenerId, unregister, it) }
    }

    @Test
    fun unknownOrKeptListenersSendNothing() {
        // An id with no entry completes with false and leaves the holder's listener in place.
        assertEquals(false, remove(null, listenerId = ListenerId("other", "LocationCallback")).getResult())
        assertEquals("listener", holder.listener)
        // unregister false completes with true and clears the holder's listener and id, but sends
        // nothing.
        assertEquals(true, remove(null, unregister = false).getResult())
        assertNull(holder.listener)
        assertNull(holder.listenerId)
        assertTrue(service.received.isEmpty())
    }

    @Test
    fun callbackFeatureUnregistersThroughTransaction89() {
        service.registered.add(entry)
        assertEquals(true, remove(arrayOf(ApiFeature("location_updates_with_callback", 1))).getResult())
        // Transaction 89 carries the entry as a callback binder. The service records it as
        // ILocationCallback@ followed by the entry's identity hash.
        assertEquals(listOf(89 to "ILocationCallback@" + System.identityHashCode(entry)), service.received)
        // The service no longer holds the entry, so this removal settles with a RemoteException,
        // which getResult rethrows.
        val failed = remove(arrayOf(ApiFeature("location_updates_with_callback", 1)))
        assertThrows(RemoteException::class.java) { failed.getResult() }
    }

    @Test
    fun otherwiseUnregistersThroughTransaction59() {
        // No features, or the callback feature at version 0, both fall back to transaction 59,
        // which records no callback.
        for (features in listOf(null, arrayOf(ApiFeature("location_updates_with_callback", 0)))) {
            service.registered.add(entry)
            assertEquals(true, remove(features).getResult())
            // removeAt(0) empties the list so the next iteration checks only its own transaction.
            assertEquals(59 to null, service.received.removeAt(0))
        }
    }
}
