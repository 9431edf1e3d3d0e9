/*
 * Defines bus channels, each queuing request data for one event id; the bus calls handleNext while
 * the queue is not empty and isReady holds. The direct kind runs the function at once and reports
 * what it throws. The waiting kind holds its queue until all the ids it waits for have happened.
 */
package app.core

/**
 * A channel: requests to one event id queue here and are handled in order once the channel is ready.
 */
abstract class QueuedEventHandler<D, T>(val event: Int, val func: (Int, T, EventContext) -> Unit) {
    val queue = ArrayDeque<D>()

    open fun isReady(happened: Set<Int>): Boolean = true

    abstract fun handle(data: D, context: EventContext)

    open fun handleNext(context: EventContext) {
        handle(queue.removeFirst(), context)
    }
}

/**
 * Handles each request at once.
 */
open class DirectEventHandler<T>(event: Int, func: (Int, T, EventContext) -> Unit) : QueuedEventHandler<T, T>(event, func) {
    override fun handle(data: T, context: EventContext) {
        try {
            func(event, data, context)
        } catch (t: Throwable) {
            ErrorReporter.reportThrowable(t)
        }
    }
}

/**
 * Queues requests until every id given to waitFor has happened, then handles them in order.
 */
class WaitingEventHandler<T>(event: Int, func: (Int, T, EventContext) -> Unit) : DirectEventHandler<T>(event, func) {
    private var waitIds = IntArray(0)

    fun waitFor(ids: IntArray): WaitingEventHandler<T> {
        waitIds = ids
        return this
    }

    /**
     * With no ids set, all over an empty array is true, so the channel behaves like a direct one.
     */
    override fun isReady(happened: Set<Int>): Boolean = waitIds.all { it in happened }
}
