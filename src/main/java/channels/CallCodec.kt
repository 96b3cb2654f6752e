package channels

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/** A method call as it crosses a channel. */
class MethodCall(val method: String, val arguments: Serializable?) : Serializable

/** Encodes calls and answers with Java serialization. */
class CallCodec {

    /**
     * A null value still encodes to a non-empty stream, so a null answer decodes back to null.
     */
    fun encode(value: Serializable?): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return bytes.toByteArray()
    }

    /**
     * Reads the single object that encode wrote.
     */
    fun decode(message: ByteArray): Any? = ObjectInputStream(ByteArrayInputStream(message)).use { it.readObject() }

    companion object {
        @JvmField
        val INSTANCE = CallCodec()
    }
}
