package events

import java.io.Serializable

/** Receives coded events until it is closed. */
interface EventSink {
    /**
     * The code tells events apart; the payload may be null.
     */
    fun onEvent(code: Int, payload: Serializable?)

    fun onClosed()
}
