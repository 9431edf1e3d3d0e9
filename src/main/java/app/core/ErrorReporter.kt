/*
 * Acts as a front for ErrorState, storing an enabled flag, a formatter from code to text, and an
 * ErrorSink. Reports go to the sink when one is set.
 */
package app.core

import io.github.aakira.napier.Napier

object ErrorReporter {
    fun setEnabled(flag: Boolean) {
        ErrorState.enabled.value = flag
    }
    val isEnabled : Boolean
    get() = ErrorState.enabled.value

    fun setMessageFormatter(fn : (Int) -> String) {
        ErrorState.formatter.value = fn
    }

    fun formatMessage(text: Int) : String {
        // Returns an empty string when no formatter has been set.
        return ErrorState.formatter.value?.invoke(text) ?: ""
    }

    fun setHandler(handler : ErrorSink){
        ErrorState.handler.value = handler
    }

    fun reportThrowable(t: Throwable, shouldLog: Boolean = true) {
        ErrorState.handler.value?.onThrowable(t)
        // Logs through Napier whenever shouldLog is true, even when no sink is set.
        if (shouldLog) {
            Napier.e("", t, "pushException")
        }
    }

    fun reportMessage(msg: String) {
        ErrorState.handler.value?.onMessage(msg)
    }
}
