package common

/** A feature that a service reports, at a version. */
class ApiFeature(@JvmField val name: String, private val version: Long) {
    /**
     * The name is a plain field for Java callers; the version is only reachable through this
     * getter.
     */
    fun getVersion(): Long = version
}
