/*
 * Runs work on the main looper, either now or after a delay, or on a cached pool of daemon
 * threads, where failures are reported rather than thrown.
 */
package app.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlin.time.Duration

object MainThreadDispatcher {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "sdk-async").apply { isDaemon = true } }

    fun post(f: () -> Unit) {
        handler.post(f)
    }

    fun postDelayed(delay: Duration, f: () -> Unit) {
        handler.postDelayed(f, delay.inWholeMilliseconds)
    }

    fun runAsync(f: () -> Unit) {
        executor.execute { runCatching(f).onFailure { ErrorReporter.reportThrowable(it) } }
    }

    /**
     * Runs f on the main thread every interval, for as long as it returns true.
     */
    fun schedule(interval: Duration, f: () -> Boolean) {
        // Each run posts the next one only after f returns true, so runs never overlap and a false
        // return stops the loop.
        postDelayed(interval) { if (f()) schedule(interval, f) }
    }
}
