/*
 * Lets a component declare the event handlers and queued channels it registers. getHandlers
 * returns none by default.
 */
package app.core

interface HandlerRegistry {
    fun getHandlers(): List<EventHandler<*>> = emptyList()
    fun getChannels(): List<QueuedEventHandler<*, *>>

    companion object {
        /**
         * The ad handlers.
         */
        val instance = DefaultHandlers {
            // The shared default list, built from Ads.start().
            listOf(
                Ads.start(),
            )
        }
    }
}
