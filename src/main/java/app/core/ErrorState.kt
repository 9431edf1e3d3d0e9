/*
 * Process-wide error settings kept in atomic cells, so any thread can read or swap them without a
 * lock.
 */
package app.core

import kotlinx.atomicfu.atomic

object ErrorState {
    val enabled = atomic(false)
    val formatter = atomic<((Int) -> String)?>(null)
    val handler = atomic<ErrorSink?>(null)
}

/**
 * Where reported errors and messages go.
 */
interface ErrorSink {
    fun onThrowable(t: Throwable)
    fun onMessage(msg: String)
}
