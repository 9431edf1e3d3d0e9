/*
 * Hands out ad-slot event bases and keeps one random device id across runs.
 */
package app.core

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object DeviceIds {
    /**
     * Ids start above every EventType ordinal and step by 100, so an ad slot's eventBase plus an
     * AdEvent ordinal never reaches the next id.
     */
    private val next = AtomicInteger(1000)

    /**
     * The first call returns 1100, the next 1200, and so on.
     */
    fun uniqueId(): Int = next.addAndGet(100)

    /**
     * Made once and kept in LocalStorage.
     */
    fun deviceId(): String = LocalStorage.instance.get("device_id")
        ?: UUID.randomUUID().toString().also { LocalStorage.instance.put("device_id", it) }
}
