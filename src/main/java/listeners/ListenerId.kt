package listeners

/** Names a registered listener by the listener and its type. */
data class ListenerId(val listener: Any, val type: String)

/** The listener that a callback delivers to, cleared when it is removed. */
class ListenerHolder(@JvmField var listener: Any?, @JvmField var listenerId: ListenerId?)
