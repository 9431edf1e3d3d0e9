/*
 * Pairs a listener function with the set of event ids it wants. The bus checks eventIdSet and
 * calls dispatch, which casts the payload, runs the function and catches anything it throws.
 */
package app.core

open class EventHandler<T>(
    func: (Int, T, EventContext) -> Unit
) {
    protected val handler : (Int, T, EventContext) -> Unit = func
    protected var eventIds = mutableSetOf<Int>()

    /**
     * A read-only view of the live set, so it reflects later subscribe calls.
     */
    val eventIdSet : Set<Int> get() = eventIds

    companion object {
        private val logger = Logger(EventHandler::class)
    }

    /**
     * Adds to the ids already held; a duplicate id is ignored.
     */
    fun subscribe(vararg events : Int) : EventHandler<T> {
        for (e in events) {
            eventIds.add(e)
        }
        // Returns this so calls can be chained.
        return this
    }

    open fun dispatch(event: Int, data: Any?, context: EventContext ) {
        try {
            // T is erased, so a wrong payload type fails inside the handler body, where it is
            // still caught below.
            @Suppress("UNCHECKED_CAST")
            handler.invoke(
                event,
                data as T,
                context
            )
        } catch (e: Throwable) {
            // Logged here, so the report skips logging. Errors never propagate to the dispatcher.
            logger.error(e) { "handle exception,event=$event" }

            ErrorReporter.reportThrowable(e, shouldLog = false)
        }
    }
}
