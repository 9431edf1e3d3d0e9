// Stand-in for the IronSource mediation SDK (ad service): loads finish after a main-looper post, shows fire open,
// reward and close, and a banner is a plain grey view.
package com.ironsource.mediationsdk

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

object IronSource {
    @Volatile var appKey: String? = null; private set
    @Volatile var isResumed = false; private set

    @JvmStatic fun init(activity: Activity, appKey: String) { this.appKey = appKey }
    @JvmStatic fun onResume(activity: Activity) { isResumed = true }
    @JvmStatic fun onPause(activity: Activity) { isResumed = false }

    /** Ad callbacks by name: Load, LoadError, Open, Reward, Close. Loads finish and shows run after a main-looper post. */
    fun interface AdListener { fun onAdEvent(name: String) }
    private fun post(f: () -> Unit) { Handler(Looper.getMainLooper()).post(f) }

    /** Fails while not initialised or for an empty ad unit id. */
    @JvmStatic fun loadAd(adUnitId: String, listener: AdListener) = post {
        listener.onAdEvent(if (appKey.isNullOrEmpty() || adUnitId.isEmpty()) "LoadError" else "Load")
    }
    /**
     * This shows without a prior init or load, whereas IronSource reports a show failure in that
     * case.
     */
    @JvmStatic fun showAd(adUnitId: String, rewarded: Boolean, listener: AdListener) = post {
        // The events always fire in this order here, whereas IronSource may deliver the reward
        // after the close.
        listOfNotNull("Open", "Reward".takeIf { rewarded }, "Close").forEach(listener::onAdEvent)
    }
    @JvmStatic fun createBanner(activity: Activity): View = View(activity).apply { setBackgroundColor(Color.DKGRAY) }
}
