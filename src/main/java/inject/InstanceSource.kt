package inject

/** Something that builds an instance on request. */
interface InstanceSource {
    /**
     * Returns a non-null instance; callers cast it to the type they expect.
     */
    fun get(): Any
}
