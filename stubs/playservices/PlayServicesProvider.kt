// Stand-in for Play Services on the device: its module content provider and module loader binder,
// answering from the module versions and loader path put in by the example or a test.
package playservices

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import loader.RemoteLoader
import wrapper.WrappedObject

/**
 * Answers queries on a module's URI from the modules map, giving 0 for an unknown module and
 * loaderPath in any other column; call hands out the one loader binder, whose transactions report
 * loaderVersion or the same module versions.
 */
class PlayServicesProvider : ContentProvider() {
    val modules = HashMap<String, Int>()
    var loaderPath: String? = null
    var loaderVersion = 3
    val loader = LoaderBinder()

    private fun cursor(moduleId: String?, columns: Array<String>) = MatrixCursor(columns).apply {
        addRow(columns.map { if (it == "version") modules[moduleId] ?: 0 else loaderPath })
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            cursor(uri.lastPathSegment, projection ?: arrayOf("version"))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
            if (method == "getLoader") Bundle().apply { putBinder("loader", loader) } else null

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /** Transaction 6 gives the loader version; 3, 5 and the module query give a module's version. */
    inner class LoaderBinder : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 6 && code != 3 && code != 5 && code != RemoteLoader.QUERY_FOR_MODULE) {
                return super.onTransact(code, data, reply, flags)
            }
            data.enforceInterface(RemoteLoader.DESCRIPTOR)
            reply!!.writeNoException()
            if (code == 6) {
                reply.writeInt(loaderVersion)
                return true
            }
            data.readStrongBinder()
            val moduleId = data.readString()
            if (code == RemoteLoader.QUERY_FOR_MODULE) {
                reply.writeStrongBinder(WrappedObject(cursor(moduleId, arrayOf("version"))))
            } else {
                reply.writeInt(modules[moduleId] ?: 0)
            }
            return true
        }
    }
}
