/*
 * Sends one module query to the Play Services loader binder and returns the binder it answers
 * with. The reply is recycled here.
 */
package loader

import android.os.IBinder
import binder.RemoteProxy
import parcels.ParcelUtils
import wrapper.WrappedObject

/** The module loader binder of Play Services. */
class RemoteLoader(remote: IBinder) : RemoteProxy(remote, DESCRIPTOR) {

    /** Returns the module's cursor, wrapped. */
    fun queryForModule(context: WrappedObject, moduleId: String, latest: Boolean, startTime: Long?): IBinder? {
        // The write order is the wire format for transaction 7: interface token, context binder,
        // module id, latest flag as 1 or 0, then start time.
        val data = obtainParcel()
        ParcelUtils.writeInterface(data, context)
        data.writeString(moduleId)
        data.writeInt(if (latest) 1 else 0)
        // A null start time goes out as 0.
        data.writeLong(startTime ?: 0L)
        val reply = transact(data, QUERY_FOR_MODULE)
        // The binder is read before the reply is recycled, because transact leaves recycling the
        // reply to its caller.
        return reply.readStrongBinder().also { reply.recycle() }
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.dynamite.IDynamiteLoader"
        const val QUERY_FOR_MODULE = 7
    }
}
