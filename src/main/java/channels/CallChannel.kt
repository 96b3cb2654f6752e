package channels

import engine.Messenger
import handlers.CallHandler

/** A named channel on the messenger whose messages are method calls. */
class CallChannel(
    private val messenger: Messenger,
    private val name: String,
    private val codec: CallCodec,
    taskQueue: Any?
) {
    /**
     * Replaces any handler on this channel; each message is decoded as a MethodCall and the answer
     * encoded back.
     */
    fun setHandler(handler: CallHandler) {
        messenger.setMessageHandler(name) { message ->
            codec.encode(handler.onCall(codec.decode(message) as MethodCall))
        }
    }
}
