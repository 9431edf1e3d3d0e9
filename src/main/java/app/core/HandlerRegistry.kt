package app.core

interface HandlerRegistry {
    /**
     * Optional to override. Only getChannels must be implemented.
     */
    fun getHandlers(): List<EventHandler2<*>> = emptyList()
    fun getChannels(): List<QueuedEventHandler<*, *>>
}
