/*
 * Null and equality checks, callable from Java as statics.
 */
package checks

object Checks {
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException("null reference")

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b
}
