// Stand-in for the Play Services client library's DynamiteModule, which no registry here serves:
// only the static class loader slot that module selection reads and writes.
package com.google.android.gms.dynamite

class DynamiteModule {
    class DynamiteLoaderClassLoader {
        companion object {
            @JvmField
            var sClassLoader: ClassLoader? = null
        }
    }
}
