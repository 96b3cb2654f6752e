// Stand-in for the engine that hosts the plug-in: keeps one handler a channel and delivers messages to it.
package engine

class EngineMessenger : Messenger {
    private val handlers = HashMap<String, Messenger.MessageHandler>()

    override fun setMessageHandler(channel: String, handler: Messenger.MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends an encoded message on the channel and returns the encoded answer, or null with no handler. */
    fun send(channel: String, message: ByteArray): ByteArray? = handlers[channel]?.onMessage(message)
}
