/*
 * Parcelable requests that the location service reads to add or remove a callback registration.
 * Each is written field by field in a fixed order, followed by a helper that writes any
 * parcelable.
 */
package location

import android.app.PendingIntent
import android.location.LocationRequest
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/** Asks the location service to change a callback registration; the reply goes to a status callback. */
class CallbackRequest(
    private val type: Int,
    private val request: LocationRequest?,
    private val callback: IBinder?,
    private val pendingIntent: PendingIntent?,
    private val tag: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order is the wire format: type, request, callback binder, pending intent, tag.
        // Reordering breaks the reader.
        dest.writeInt(type)
        // writeTypedObject writes a presence int first, so a null request is sent as a single 0,
        // and a present one as 1 followed by its fields.
        dest.writeTypedObject(request, flags)
        dest.writeStrongBinder(callback)
        dest.writeTypedObject(pendingIntent, flags)
        dest.writeString(tag)
    }
}

/** The older form of the change, which carries its own result callback. */
class UpdateRequest(
    private val type: Int,
    private val request: LocationRequest?,
    private val listener: IBinder?,
    private val callback: IBinder?,
    private val pendingIntent: PendingIntent?,
    private val resultCallback: IBinder?,
    private val tag: String?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Same layout as CallbackRequest, except that the listener binder comes before the callback
     * and the result callback comes after the pending intent.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeTypedObject(request, flags)
        dest.writeStrongBinder(listener)
        dest.writeStrongBinder(callback)
        dest.writeTypedObject(pendingIntent, flags)
        dest.writeStrongBinder(resultCallback)
        dest.writeString(tag)
    }
}

object ParcelWriter {
    /**
     * Writes the presence marker 1 followed by the value, with no write flags.
     */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable) = parcel.writeTypedObject(value, 0)
}
