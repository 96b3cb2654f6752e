package tasks

/** The result of a call that another party completes. */
class ResultSource {
    /**
     * A null result and a call not yet complete look the same.
     */
    @Volatile private var result: Any? = null
    @Volatile private var exception: Exception? = null

    fun setResult(value: Any?) {
        result = value
    }

    fun setException(e: Exception) {
        exception = e
    }

    /** The result, or the exception it failed with; null while it is not complete. */
    fun getResult(): Any? {
        // An exception takes precedence over a result, whichever was set first.
        exception?.let { throw it }
        return result
    }
}
