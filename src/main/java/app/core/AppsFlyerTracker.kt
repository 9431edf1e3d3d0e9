/*
 * Starts AppsFlyer with the manifest's dev key and acts as its conversion listener. Event ids
 * passed to logEvent before the first conversion answer are queued; once success or failure
 * arrives, the data (null on failure) is posted to each queued id. Ids logged after that are
 * posted at once with the stored data. The lock ensures that each id is either queued before
 * answer drains the queue or sees answered set, so none is lost or posted twice. Posting happens
 * outside the lock.
 */
package app.core

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

/**
 * Starts AppsFlyer and posts its conversion data (null when it gave none) to each event id given
 * to logEvent, at once or when the answer arrives.
 */
class AppsFlyerTracker private constructor() : AppsFlyerConversionListener {
    private var answered = false
    private var data: Map<String, Any>? = null
    private val waiting = mutableListOf<Int>()

    fun init() {
        val activity = ActivityHolder.current()!!
        AppsFlyerLib.getInstance().init(AppSession.appInfo().appsFlyerDevKey, this, activity).start(activity)
    }

    fun withSdk(f: (AppsFlyerLib) -> Unit) = f(AppsFlyerLib.getInstance())

    fun logEvent(eventId: Int) {
        val ready = synchronized(this) { answered.also { if (!it) waiting.add(eventId) } }
        if (ready) EventBus.post(eventId, data)
    }

    private fun answer(conversion: Map<String, Any>?) {
        val ids = synchronized(this) {
            answered = true
            data = conversion
            waiting.toList().also { waiting.clear() }
        }
        ids.forEach { EventBus.post(it, conversion) }
    }

    override fun onConversionDataSuccess(data: Map<String, Any>?) = answer(data)
    /**
     * A failed conversion request counts as an answer with null data, so waiting ids are still
     * released.
     */
    override fun onConversionDataFail(error: String?) = answer(null)
    override fun onAppOpenAttribution(data: Map<String, String>?) {}
    override fun onAttributionFailure(error: String?) {}

    companion object {
        val instance = AppsFlyerTracker()
    }
}
