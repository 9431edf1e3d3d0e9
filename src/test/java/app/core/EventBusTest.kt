/*
 * Exercises EventBus with handler registries built inline. It checks three things: a waiting
 * channel queues posts until each listed id has been posted or dispatched; a sticky post is
 * replayed to handlers registered afterwards while a plain post is lost; and a result-form post
 * answers all pending requests once. Fresh ids from DeviceIds.uniqueId keep these registrations
 * apart from others in the shared bus.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Test

class EventBusTest {
    private val seen = mutableListOf<Any?>()

    private fun registry(vararg channels: QueuedEventHandler<*, *>) = object : HandlerRegistry {
        override fun getChannels() = channels.toList()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun record(event: Int, data: Any?, ctx: EventContext) {
        seen += data
    }

    @Test
    fun waitingChannelQueuesUntilEveryIdHappened() {
        val (event, a, b) = List(3) { DeviceIds.uniqueId() }
        EventBus.register(registry(WaitingEventHandler(event, ::record).waitFor(intArrayOf(a, b))))
        EventBus.post(event, "first")
        EventBus.post(a)
        EventBus.post(event, "second")
        assertEquals(emptyList<Any?>(), seen)
        // Dispatching b supplies the last awaited id, so both queued posts reach the handler in
        // order.
        EventBus.dispatch(intArrayOf(b))
        assertEquals(listOf("first", "second"), seen)
    }

    @Test
    fun stickyPostReachesLaterRegistrationsOnly() {
        val (sticky, plain) = List(2) { DeviceIds.uniqueId() }
        EventBus.post(sticky, "kept", sticky = true)
        EventBus.post(plain, "lost")
        EventBus.register(registry(DirectEventHandler(sticky, ::record), DirectEventHandler(plain, ::record)))
        assertEquals(listOf("kept"), seen)
    }

    @Test
    fun resultFormAnswersEachWaitingCallbackOnce() {
        val event = DeviceIds.uniqueId()
        ErrorReporter.setMessageFormatter(ResultMessageMapper)
        EventBus.register(registry(DirectEventHandler(event, ::record)))
        val answers = mutableListOf<Triple<Int, String, Any?>>()
        repeat(2) { EventBus.request<Any>(event, it) { code, msg, data -> answers += Triple(code, msg, data) } }
        // This result-form post (code 1, the Fail message) answers both pending callbacks. The
        // handler only saw the requests' data 0 and 1, and the later code-0 post finds no callback
        // left to answer.
        EventBus.post(event, 1, MessageCode.Fail.ordinal, "data")
        EventBus.post(event, 0, MessageCode.Fail.ordinal)
        assertEquals(listOf(0, 1), seen)
        assertEquals(List(2) { Triple(1, "res_text_fail", "data") }, answers)
    }
}
