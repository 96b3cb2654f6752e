/*
 * Checks the plug-in's entry points. These are: what get() builds per kind, the kind each
 * constructor sets, the answer on the deferred-component channel, the call-to-event path through
 * CallChannel and CallHandler, the need for a current host, and list serialization.
 */
package app.locator

import android.util.Base64
import channels.CallChannel
import channels.CallCodec
import channels.MethodCall
import core.HostManager
import core.TaskExecutor
import engine.EngineMessenger
import events.EventSink
import handlers.CallHandler
import java.io.ByteArrayInputStream
import java.io.NotSerializableException
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import priority.DeliveryPriority
import scheduling.PriorityConfig
import scheduling.ScheduleFlag
import scheduling.SchedulerSettings

@RunWith(RobolectricTestRunner::class)
class PluginTest {

    @Test
    fun getBuildsAnExecutorForKindOneAndSchedulerSettingsOtherwise() {
        val ran = CompletableFuture<Thread>()
        (LocatorPlugin(1).get() as TaskExecutor).execute { ran.complete(Thread.currentThread()) }
        // The 5-second wait fails the test instead of hanging if the task never runs.
        assertNotSame(Thread.currentThread(), ran.get(5, TimeUnit.SECONDS))

        val settings = LocatorPlugin(0).get() as SchedulerSettings
        // Each priority has its own delay: DEFAULT 30 s, HIGHEST 1 s, VERY_LOW one day with
        // DEVICE_IDLE. Every longest wait is 86400000 ms, one day.
        assertEquals(mapOf(
                DeliveryPriority.DEFAULT to PriorityConfig(30000L, 86400000L, emptySet()),
                DeliveryPriority.HIGHEST to PriorityConfig(1000L, 86400000L, emptySet()),
                DeliveryPriority.VERY_LOW to PriorityConfig(86400000L, 86400000L, setOf(ScheduleFlag.DEVICE_IDLE))),
                settings.configs)
    }

    @Test
    fun constructorsGiveTheirKinds() {
        // getInstance returns one shared instance, of kind 0.
        assertSame(LocatorPlugin.getInstance(), LocatorPlugin.getInstance())
        assertEquals(0, LocatorPlugin.getInstance().kind)
        assertEquals(5, LocatorPlugin(5, "extra").kind)
        assertEquals(7, LocatorPlugin(HostManager()).kind)
    }

    @Test
    fun callsOnTheChannelAreAnswered() {
        // The new HostManager becomes current, which the messenger constructor requires.
        HostManager()
        val messenger = EngineMessenger()
        LocatorPlugin(messenger)
        val call = CallCodec.INSTANCE.encode(MethodCall("installDeferredComponent", "module"))
        val answer = messenger.send("flutter/deferredcomponent", call)
        assertNotNull(answer)
        // The answer is the encoding of null: bytes that are present but decode to null.
        assertNull(CallCodec.INSTANCE.decode(answer!!))

        val events = ArrayList<Pair<Int, Serializable?>>()
        val sink = object : EventSink {
            override fun onEvent(code: Int, payload: Serializable?) { events.add(code to payload) }
            override fun onClosed() {}
        }
        // CallHandler hands the decoded MethodCall itself to the sink with code 4, so its
        // arguments arrive unchanged.
        CallChannel(messenger, "other", CallCodec.INSTANCE, null).setHandler(CallHandler(4, sink))
        messenger.send("other", call)
        assertEquals(4, events.single().first)
        assertEquals("module", (events.single().second as MethodCall).arguments)
    }

    @Test
    fun messengerConstructorNeedsACurrentHost() {
        // HostManager offers no way to clear the current host, so the static backing field is
        // nulled by reflection.
        HostManager::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
        // With no current host, the constructor throws NullPointerException.
        assertThrows(NullPointerException::class.java) { LocatorPlugin(EngineMessenger()) }
    }

    @Test
    fun serializeListRoundTripsAndRejectsOtherElements() {
        val text = LocatorPlugin(0).serializeList(listOf("a", 1, 2.5))
        // Decoding with Base64.DEFAULT and reading one object gives back the list with its element
        // types intact.
        val list = ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT))).readObject()
        assertEquals(listOf("a", 1, 2.5), list)
        // A plain Any is not Serializable, so writing it throws NotSerializableException.
        assertThrows(NotSerializableException::class.java) { LocatorPlugin(0).serializeList(listOf(Any())) }
    }
}
