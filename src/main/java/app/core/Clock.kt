/*
 * Time and hashing helpers: wall-clock milliseconds, epoch seconds as text, and SHA-256 as
 * lowercase hex.
 */
package app.core

import java.security.MessageDigest

object Clock {
    fun now(): Long = System.currentTimeMillis()

    /**
     * Seconds since the epoch, as the heartbeat sends it.
     */
    fun currentTime(): String = (now() / 1000).toString()

    /**
     * One-way encoding of a stored key (SHA-256, hex).
     */
    fun encode(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
