// Stand-in for the location service of Play Services: removes the callbacks it holds and answers
// each removal with status 0, or with 13 for a callback it does not hold.
package playservices

import android.app.PendingIntent
import android.location.LocationRequest
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import location.LocationServiceProxy
import location.StatusCallback

class LocationServiceStandIn : Binder() {
    val registered = HashSet<IBinder>()
    /** The transaction code and tag of each request received. */
    val received = ArrayList<Pair<Int, String?>>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 89 && code != 59) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(LocationServiceProxy.DESCRIPTOR)
        data.readInt()
        data.readInt()
        data.readTypedObject(LocationRequest.CREATOR)
        if (code == 59) {
            data.readStrongBinder()
        }
        val callback = data.readStrongBinder()
        data.readTypedObject(PendingIntent.CREATOR)
        val answerTo = if (code == 59) data.readStrongBinder() else null
        val tag = data.readString()
        received.add(code to tag)
        val status = Parcel.obtain()
        status.writeInt(if (registered.remove(callback)) 0 else 13)
        (answerTo ?: data.readStrongBinder()).transact(StatusCallback.STATUS, status, null, FLAG_ONEWAY)
        status.recycle()
        return true
    }
}
