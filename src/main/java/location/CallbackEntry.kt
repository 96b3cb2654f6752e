package location

import android.os.Binder
import listeners.ListenerHolder

/** The binder that the location service calls back for one registered listener. */
class CallbackEntry(holder: ListenerHolder) : Binder() {
    /**
     * Refers to the holder, so clearing its listener is seen here too.
     */
    @JvmField val listenerRef = ListenerRef(holder)

    class ListenerRef(private val holder: ListenerHolder) {
        fun getHolder(): ListenerHolder = holder
    }
}
