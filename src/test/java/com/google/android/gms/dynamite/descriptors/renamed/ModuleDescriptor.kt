package com.google.android.gms.dynamite.descriptors.renamed

/** A bundled descriptor whose id differs from its package's. */
object ModuleDescriptor {
    /**
     * Differs from the package name renamed, so a lookup of renamed ignores this descriptor.
     */
    const val MODULE_ID = "other"
    const val MODULE_VERSION = 4
}
