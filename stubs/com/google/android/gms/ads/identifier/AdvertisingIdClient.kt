// Stand-in for the advertising id client (Play services): a random id per process, tracking not limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val deviceId = UUID.randomUUID().toString()
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
    /**
     * There is no main-thread check here, unlike Play services, which throws when this is called
     * on the main thread.
     */
    @JvmStatic fun getAdvertisingIdInfo(context: Context) = Info(deviceId, false)
}
