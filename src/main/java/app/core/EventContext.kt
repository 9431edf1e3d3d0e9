package app.core

/**
 * What a handler is given: the bus it runs on.
 */
class EventContext(val handler: EventBus)
