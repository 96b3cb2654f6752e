package core

/** The host that plug-ins attach to; the one created last is the current one. */
class HostManager {

    /**
     * Each new instance replaces the current one, even while an older one is still in use.
     */
    init {
        current = this
    }

    companion object {
        @Volatile
        private var current: HostManager? = null

        @JvmStatic
        fun current(): HostManager? = current
    }
}
