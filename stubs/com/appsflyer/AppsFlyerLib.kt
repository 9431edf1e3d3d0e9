// Stand-in for the AppsFlyer SDK (attribution service): a per-process UID, recorded events, no conversion data.
package com.appsflyer

import android.content.Context
import com.google.android.gms.tasks.postMain
import java.util.UUID

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: Map<String, Any>?)
    fun onConversionDataFail(error: String?)
    fun onAppOpenAttribution(data: Map<String, String>?)
    fun onAttributionFailure(error: String?)
}

class AppsFlyerLib private constructor() {
    val events = mutableListOf<Pair<String, Map<String, Any>?>>()
    var devKey: String? = null; private set
    private var listener: AppsFlyerConversionListener? = null
    /**
     * The UID is new in each process here, whereas AppsFlyer keeps one UID per install.
     */
    private val uid = UUID.randomUUID().toString()

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context) = apply { this.devKey = devKey; this.listener = listener }
    fun start(context: Context) {
        listener?.let { postMain { it.onConversionDataFail("no conversion data for $devKey") } }
    }
    fun getAppsFlyerUID(context: Context) = uid
    fun logEvent(context: Context, name: String, values: Map<String, Any>?) { events += name to values }
    companion object { private val i = AppsFlyerLib(); @JvmStatic fun getInstance() = i }
}
