package wrapper

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/** Carries a local object across a binder call in the same process. */
class WrappedObject(private val wrapped: Any?) : Binder(), IInterface {

    override fun asBinder(): IBinder = this

    companion object {
        /**
         * Gives null for any binder that is not a WrappedObject, such as a proxy from another
         * process.
         */
        @JvmStatic
        fun unwrap(binder: IBinder?): Any? = (binder as? WrappedObject)?.wrapped
    }
}
