/*
 * Routes integer event ids to three kinds of listener: per-id channels that queue request data,
 * EventHandlers subscribed to sets of ids, and one-shot result callbacks. A request first
 * registers its callback and then posts, and the channel's function later answers through the
 * result form of post, which removes and calls every waiting callback. Each post also marks its id
 * as happened, which releases channels that wait on it. Sticky data is replayed to channels and
 * handlers that register later.
 */
package app.core

/**
 * The SDK's event bus: channels (one per event id) queue their requests, EventHandler2s listen to
 * sets of ids, and result callbacks wait on an event until its result form is posted.
 */
object EventBus {
    private val context = EventContext(this)
    private val channels = mutableMapOf<Int, QueuedEventHandler<*, *>>()
    private val handlers = mutableListOf<EventHandler<*>>()
    private val sticky = mutableMapOf<Int, Any?>()
    private val happened = mutableSetOf<Int>()
    private val results = mutableMapOf<Int, MutableList<(Int, String, Any?) -> Unit>>()

    @Synchronized
    fun register(registry: HandlerRegistry) {
        for (channel in registry.getChannels()) {
            channels[channel.event] = channel
            // Sticky data posted before this channel registered is queued to it at once, so a late
            // channel still sees it.
            if (channel.event in sticky) offer(channel, sticky[channel.event])
        }
        for (handler in registry.getHandlers()) {
            handlers.add(handler)
            for (e in handler.eventIdSet) if (e in sticky) handler.dispatch(e, sticky[e], context)
        }
    }

    @Synchronized
    fun post(event: Int, data: Any? = null, sticky: Boolean = false) {
        if (sticky) this.sticky[event] = data
        channels[event]?.let { offer(it, data) }
        // The loop runs over a copy, so a handler that subscribes during dispatch can't break it.
        for (handler in handlers.toList()) if (event in handler.eventIdSet) handler.dispatch(event, data, context)
        // Every post counts as its id happening, so a channel waiting on this id is released.
        dispatch(intArrayOf(event))
    }

    /**
     * The result form: every callback waiting on event gets (code, formatted msg, data) once.
     */
    fun post(event: Int, code: Int, msg: Int, data: Any? = null) {
        // Callbacks are taken out under the lock and called outside it, so a request made from
        // inside a callback waits for the next result.
        val waiting = synchronized(this) { results.remove(event) } ?: return
        val text = ErrorReporter.formatMessage(msg)
        for (cb in waiting) cb(code, text, data)
    }

    /**
     * Registers cb for the result of event, then posts the request data to that event.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> request(event: Int, data: Any?, cb: (Int, String, T?) -> Unit) {
        synchronized(this) { results.getOrPut(event) { mutableListOf() }.add(cb as (Int, String, Any?) -> Unit) }
        post(event, data)
    }

    fun <T> subscribe(f: (Int, T, EventContext) -> Unit): Int {
        val id = DeviceIds.uniqueId()
        synchronized(this) { handlers.add(EventHandler(f).subscribe(id)) }
        return id
    }

    /**
     * Marks ids as happened and lets every channel waiting on them go on.
     */
    @Synchronized
    fun dispatch(ids: IntArray) {
        // addAll is false when every id had already happened; nothing new can make a channel ready
        // then, so the flush is skipped.
        if (!happened.addAll(ids.toList())) return
        for (channel in channels.values.toList()) flush(channel)
    }

    private fun <D> offer(channel: QueuedEventHandler<D, *>, data: Any?) {
        @Suppress("UNCHECKED_CAST")
        channel.queue.add(data as D)
        flush(channel)
    }

    private fun flush(channel: QueuedEventHandler<*, *>) {
        while (channel.queue.isNotEmpty() && channel.isReady(happened)) channel.handleNext(context)
    }
}
