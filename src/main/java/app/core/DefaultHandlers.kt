/*
 * The registries lambda runs on each init call, so the handlers, including ChargeHandler's billing
 * client, are built only then and need a current activity.
 */
package app.core

/**
 * Registers a group of the SDK's request handlers on EventBus.
 */
class DefaultHandlers(private val registries: () -> List<HandlerRegistry>) {
    fun init() = registries().forEach(EventBus::register)

    companion object {
        /**
         * The login, charge and social handlers.
         */
        val instance = DefaultHandlers {
            listOf(
                SocialHandler(),
                ChargeHandler(),
                LoginRegistry(),
            )
        }
    }
}
