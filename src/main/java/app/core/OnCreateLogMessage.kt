/*
 * Joins onCreate, the current time and AppSession's fopen millis with dashes.
 */
package app.core

/**
 * Built at each toString call, so every log line carries the current time.
 */
object OnCreateLogMessage {
    override fun toString(): String = "onCreate - " + Clock.now() + " - " + AppSession.getFopenMillis()
}
