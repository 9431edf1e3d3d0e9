/*
 * Runs queued event handling where each request is a pair of event id and payload. Each call
 * processes the given pair and then every pair already in the queue, in order. A failure in one
 * pair is logged and reported without stopping the rest.
 */
package app.core

/**
 * 事件请求通过队列的方式串行化
 * 通过一对一的形式定义请求的数据结构
 */
open class PairEventHandler<T>(event: Int, func: (event: Int, data: T, context: EventContext) -> Unit) :
        QueuedEventHandler<Pair<Int, *>, T>(event, func) {

    companion object {
        private val logger = Logger(PairEventHandler::class)
    }


    /**
     * Processes the current pair first, then drains and clears the whole queue.
     */
    override fun handle(data: Pair<Int, *>, context: EventContext) {
        doHandle(data, context)
        //依次处理排队中的请求
        if (queue.isNotEmpty()) {
            for (pending in queue) {
                doHandle(pending, context)
            }
            queue.clear()
        }
    }


    open protected fun doHandle(data: Pair<Int, *>, context: EventContext) {
        try {
            // The payload is cast unchecked to `T`, so a wrong type only fails inside `func` and
            // is caught below.
            @Suppress("UNCHECKED_CAST")

            func(data.first, data.second as T, context)

        } catch (t: Throwable) {
            // Logged and reported but not rethrown, so the remaining queued pairs still run.
            logger.error(t) { "doHandle exception,event=${data.first}" }
            ErrorReporter.reportThrowable(t, false)
        }
    }


    override fun handleNext(context: EventContext) {

        // Takes the oldest queued pair; `handle` then processes whatever is still queued.
        handle(queue.removeFirst(), context)
    }
}
