/*
 * Writes an interface as its binder, and a null interface as a null binder.
 */
package parcels

import android.os.IInterface
import android.os.Parcel

object ParcelUtils {
    @JvmStatic
    fun writeInterface(parcel: Parcel, value: IInterface?) = parcel.writeStrongBinder(value?.asBinder())
}
