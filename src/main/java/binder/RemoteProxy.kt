package binder

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/** Calls a remote binder whose interface is named by the descriptor. */
open class RemoteProxy(private val remote: IBinder, private val descriptor: String) : IInterface {

    override fun asBinder(): IBinder = remote

    /**
     * Every call starts with the interface token, so the remote side can check the descriptor.
     */
    fun obtainParcel(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Sends the call and returns the reply, which the caller recycles. */
    fun transact(data: Parcel, code: Int): Parcel {
        val reply = Parcel.obtain()
        remote.transact(code, data, reply, 0)
        // Rethrows an exception that the remote side wrote into the reply, before any result is
        // read.
        reply.readException()
        data.recycle()
        return reply
    }

    fun transactOneway(data: Parcel, code: Int) {
        remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        data.recycle()
    }
}
