/*
 * Holds one device id visible to all threads; only setDeviceId writes it, and null clears it.
 */
package com.h

/**
 * The SDK's native bridge; this project has no native library, so it holds the device id.
 */
object Holyqiqi_Native {
    @Volatile var deviceId: String? = null
        private set

    fun setDeviceId(id: String?) {
        deviceId = id
    }
}
