/*
 * Exposes the SDK's public calls as thin wrappers over EventBus. Calls with a callback use
 * request, so the callback waits for that event's result, while calls without one use post and get
 * no answer. The login variants differ only in the request data (null, a type name or Unit), which
 * LoginRegistry reads to pick a path, and they may set the charge callback first. Payloads are
 * positional tuples, so their order must match what each handler reads.
 */
package com.h

import android.os.Bundle
import app.core.ChargeHandler
import app.core.EventBus
import app.core.AnalyticsProvider
import app.core.EventType
import app.core.ProviderType
import app.core.SessionStore
import com.google.firebase.auth.FirebaseAuth
import com.h.a.Holyqiqi_BannerOptions
import com.h.a.Holyqiqi_ChargeOptions
import com.h.a.Holyqiqi_DataCharge
import com.h.a.Holyqiqi_DataChargeProduct
import com.h.a.Holyqiqi_DataInit
import com.h.a.Holyqiqi_DataLogin
import com.h.a.Holyqiqi_InitOptions

/**
 * The SDK's calls: each posts its request to EventBus, and its callback gets (code, msg, data).
 */
object Holyqiqi_SDK {
    // ---- flow (init, abtestConfig, requestReview)

    /**
     * Saves the options' JSON as the key that a later auto start inits with.
     */
    fun init(options: Holyqiqi_InitOptions, cb: (Int, String, Holyqiqi_DataInit?) -> Unit) {
        // Saved before the request, so the options persist even when init fails.
        SessionStore.setSavedKey(options.json)
        SessionStore.setGameObjectName(options.getGameObject())
        // cb waits on Init's result, and this post also marks Init as happened, which releases
        // channels waiting on it.
        EventBus.request(EventType.Init.ordinal, options, cb)
    }

    /**
     * Unit is the request data because these channels need no input.
     */
    fun abtestConfig(cb: (Int, String, Map<String, String>?) -> Unit) = EventBus.request(EventType.AbTestConfig.ordinal, Unit, cb)

    fun requestReview(cb: (Int, String, Any?) -> Unit) = EventBus.request(EventType.RequestView.ordinal, Unit, cb)

    // ---- login

    fun login(loginCb: (Int, String, Holyqiqi_DataLogin?) -> Unit) = login(loginCb, null)

    /**
     * null data: LoginRegistry reuses a signed-in Firebase user, or signs in as guest when there
     * is none.
     */
    fun login(loginCb: (Int, String, Holyqiqi_DataLogin?) -> Unit, chargeCb: ((Int, String, Holyqiqi_DataCharge?) -> Unit)?) = requestLogin(null, loginCb, chargeCb)

    fun customLogin(type: String, loginCb: (Int, String, Holyqiqi_DataLogin?) -> Unit) = customLogin(type, loginCb, null)

    /**
     * type is a provider name (gp, fb or guest); any other name fails with LoginNoSupport.
     */
    fun customLogin(type: String, loginCb: (Int, String, Holyqiqi_DataLogin?) -> Unit, chargeCb: ((Int, String, Holyqiqi_DataCharge?) -> Unit)?) =
        requestLogin(type, loginCb, chargeCb)

    fun customLoginToken(loginCb: (Int, String, Holyqiqi_DataLogin?) -> Unit) = customLoginToken(loginCb, null)

    /**
     * Unit data resumes the saved login only while it still matches the Firebase user; otherwise
     * it fails.
     */
    fun customLoginToken(loginCb: (Int, String, Holyqiqi_DataLogin?) -> Unit, chargeCb: ((Int, String, Holyqiqi_DataCharge?) -> Unit)?) =
        requestLogin(Unit, loginCb, chargeCb)

    fun logout(cb: (Int, String, Any?) -> Unit) = EventBus.request(EventType.Logout.ordinal, Unit, cb)

    fun link(type: String, shouldSwitch: Boolean, cb: (Int, String, Holyqiqi_DataLogin?) -> Unit) =
        EventBus.request(EventType.Link.ordinal, type to shouldSwitch, cb)

    /**
     * Read straight from Firebase rather than through the bus, so it answers at once; empty when
     * nobody is signed in.
     */
    fun getLinkedList(): List<String> = FirebaseAuth.getInstance().currentUser?.let { u -> ProviderType.linked(u).map { it.name } } ?: emptyList()

    private fun requestLogin(data: Any?, loginCb: (Int, String, Holyqiqi_DataLogin?) -> Unit, chargeCb: ((Int, String, Holyqiqi_DataCharge?) -> Unit)?) {
        // The charge callback is replaced only when chargeCb is given; null keeps the previous
        // one.
        chargeCb?.let(::chargeSetCallback)
        EventBus.request(EventType.Login.ordinal, data, loginCb)
    }

    // ---- charge

    /** cb stays set and gets every purchase result, including recovered ones. */
    fun chargeSetCallback(cb: (Int, String, Holyqiqi_DataCharge?) -> Unit) {
        ChargeHandler.callback = cb
    }

    /**
     * No request callback here; the outcome goes to the callback set by chargeSetCallback.
     */
    fun charge(options: Holyqiqi_ChargeOptions) = EventBus.post(EventType.Charge.ordinal, options)

    fun chargeProducts(ids: List<String>, cb: (Int, String, List<Holyqiqi_DataChargeProduct>?) -> Unit) =
        EventBus.request(EventType.ChargeProducts.ordinal, ids, cb)

    /**
     * Posted without a callback, so nothing answers this call.
     */
    fun chargeFinish(orderSn: String) = EventBus.post(EventType.ChargeFinish.ordinal, orderSn)

    fun chargeRecovery() = EventBus.post(EventType.ChargeRecovery.ordinal, Unit)

    // ---- ads

    fun rewardAdPreload(unionId: String, cb: (Int, String, String?) -> Unit) = EventBus.request(EventType.RewardAdLoad.ordinal, Triple(unionId, "", false), cb)

    /**
     * Preloading sends an empty pname while showing passes the caller's; reward ads never set
     * skipLoading.
     */
    fun rewardAdShow(unionId: String, pname: String, cb: (Int, String, String?) -> Unit) =
        EventBus.request(EventType.RewardAdShow.ordinal, Triple(unionId, pname, false), cb)

    /**
     * Unlike the reward preload, full-video preload takes no callback.
     */
    fun fullVideoAdPreload(unionId: String) = EventBus.post(EventType.FullVideoAdLoad.ordinal, Triple(unionId, "", false))

    fun fullVideoAdShow(unionId: String, pname: String, skipLoading: Boolean, cb: (Int, String, String?) -> Unit) =
        EventBus.request(EventType.FullVideoAdShow.ordinal, Triple(unionId, pname, skipLoading), cb)

    /**
     * App-open ads use an empty unionId.
     */
    fun appOpenAdLoad() = EventBus.post(EventType.AppOpenAdLoad.ordinal, Triple("", "", false))

    fun appOpenAdStart(pname: String, cb: (Int, String, String?) -> Unit) =
        EventBus.request(EventType.AppOpenAdStart.ordinal, Triple("", pname, false), cb)

    /**
     * Posts null data; stopping needs no input and gets no answer.
     */
    fun appOpenAdStop() = EventBus.post(EventType.AppOpenAdStop.ordinal)

    fun bannerAdInit(options: List<Holyqiqi_BannerOptions>) = EventBus.post(EventType.BannerAdInit.ordinal, options)

    fun bannerAdShow(keys: List<String>) = EventBus.post(EventType.BannerAdShow.ordinal, keys)

    /**
     * Read directly from Ads, not through the bus.
     */
    fun bannerAdFitHeightPx(): Int = app.core.Ads.bannerHeight()

    // ---- event and social

    /**
     * Logs the custom event with its values to Firebase Analytics once it exists.
     */
    fun pushEvent(event: String, values: Map<String, Any?>) = AnalyticsProvider.instance().subscribe { analytics ->
        analytics.logEvent(event, Bundle().apply { values.forEach { (k, v) -> putString(k, v?.toString()) } })
    }

    /**
     * name and ext may be null, and an empty type fails with AppParamsError.
     */
    fun socialInvite(type: String, name: String?, ext: String?, cb: (Int, String, Any?) -> Unit) =
        EventBus.request(EventType.SocialInvite.ordinal, Triple(type, name, ext), cb)

    fun socialFrom(cb: (Int, String, Any?) -> Unit) = EventBus.request(EventType.SocialFrom.ordinal, Unit, cb)

    /**
     * A null campaign counts all invites; the answer's data is the count.
     */
    fun socialInviteCount(cb: (Int, String, Any?) -> Unit) = EventBus.request(EventType.SocialInviteCount.ordinal, null, cb)

    fun socialInviteCount(name: String, cb: (Int, String, Any?) -> Unit) = EventBus.request(EventType.SocialInviteCount.ordinal, name, cb)

    /**
     * Posted with no callback; the handler only tracks, so nothing answers.
     */
    fun socialInviteReward() = EventBus.post(EventType.SocialInviteReward.ordinal)
}
