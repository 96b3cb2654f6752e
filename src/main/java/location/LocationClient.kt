package location

import android.os.IBinder
import android.os.IInterface
import binder.RemoteProxy
import common.ApiFeature
import listeners.ListenerId

/** A connection to the location service, with the features it reported and the callbacks registered on it. */
class LocationClient(service: IBinder, private val features: Array<ApiFeature>?) {
    @JvmField val callbacks = HashMap<ListenerId, CallbackEntry>()
    /**
     * Every call on the service goes through this proxy with the manager interface token.
     */
    private val service = LocationServiceProxy(service)

    /**
     * Null when the service reported none; the tests then see the older unregister transaction,
     * 59.
     */
    fun getAvailableFeatures(): Array<ApiFeature>? = features

    fun getService(): IInterface = service
}

class LocationServiceProxy(remote: IBinder) : RemoteProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService"
    }
}
