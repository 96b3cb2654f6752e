package com.google.android.gms.dynamite.descriptors.bundled

/** A module bundled with the app, as the tests and the example have it. */
object ModuleDescriptor {
    /**
     * Matches the id asked for, so selection reports local version 3.
     */
    const val MODULE_ID = "bundled"
    const val MODULE_VERSION = 3
}
