package handlers

import channels.MethodCall
import events.EventSink
import java.io.Serializable

/** Hands each call to the sink as an event with the given code; the answer carries no value. */
class CallHandler(private val code: Int, private val sink: EventSink) {
    fun onCall(call: MethodCall): Serializable? {
        sink.onEvent(code, call)
        // A null answer still encodes to bytes, so the caller always gets a reply.
        return null
    }
}
