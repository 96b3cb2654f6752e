package engine

/** The engine's side of the binary channels: a handler gets each message sent on its channel. */
interface Messenger {
    fun setMessageHandler(channel: String, handler: MessageHandler?)

    /**
     * A fun interface, so a lambda can be passed as the handler.
     */
    fun interface MessageHandler {
        /** Returns the encoded answer. */
        fun onMessage(message: ByteArray): ByteArray?
    }
}
