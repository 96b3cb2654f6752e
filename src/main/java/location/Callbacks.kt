/*
 * Binders that the location service calls back with an int status, and which settle a
 * ResultSource. StatusCallback completes it with its fixed value on status 0 and with a
 * RemoteException naming the status otherwise. ResultCallback is the form whose value is true.
 */
package location

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import tasks.ResultSource

/** Completes the result with [value] when the service reports status 0, and with an error otherwise. */
open class StatusCallback(private val value: Boolean, private val result: ResultSource) : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Other codes go to Binder's default handling, which answers interface and dump queries
        // and returns false for the rest.
        if (code != STATUS) {
            return super.onTransact(code, data, reply, flags)
        }
        val status = data.readInt()
        if (status == 0) {
            result.setResult(value)
        } else {
            result.setException(RemoteException("Location service status $status"))
        }
        // Returning true tells the binder layer the call was handled.
        return true
    }

    companion object {
        const val STATUS = IBinder.FIRST_CALL_TRANSACTION
    }
}

class ResultCallback(result: ResultSource) : StatusCallback(true, result)
