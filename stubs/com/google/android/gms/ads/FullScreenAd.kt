// Stand-in for Google Mobile Ads' full-screen ads (ad service): loads finish after a main-looper post (an empty ad unit id fails); show fires the callbacks.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class AdError(val message: String)

abstract class AdLoadCallback<in T> {
    abstract fun onAdLoaded(ad: T)
    abstract fun onAdFailedToLoad(error: AdError)
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener { fun onUserEarnedReward() }

abstract class FullScreenAd(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = show {}

    /**
     * Nothing appears on screen and dismissal follows the reward at once, any number of times,
     * whereas Google's full-screen ads show once and wait on the user.
     */
    protected fun show(reward: () -> Unit) = post {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        reward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}

private fun post(f: () -> Unit) { Handler(Looper.getMainLooper()).post(f) }

/** The ad classes' load(context, adUnitId, callback). */
open class AdLoader<T>(private val make: (String) -> T) {
    fun load(context: Context, adUnitId: String, cb: AdLoadCallback<T>) = post {
        if (adUnitId.isEmpty()) cb.onAdFailedToLoad(AdError("no ad unit id")) else cb.onAdLoaded(make(adUnitId))
    }
}

class RewardedAd private constructor(id: String) : FullScreenAd(id) {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = show(listener::onUserEarnedReward)
    companion object : AdLoader<RewardedAd>(::RewardedAd)
}

class InterstitialAd private constructor(id: String) : FullScreenAd(id) {
    companion object : AdLoader<InterstitialAd>(::InterstitialAd)
}

class AppOpenAd private constructor(id: String) : FullScreenAd(id) {
    companion object : AdLoader<AppOpenAd>(::AppOpenAd)
}
