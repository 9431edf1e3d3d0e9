/*
 * Routes ad requests from EventBus channels through per-slot state to IronSource or Google Mobile
 * Ads, and answers each request on the channel it arrived on. A request finds or makes a VideoSlot
 * keyed by ad type and union id and records which channel is waiting. It then uses a cached ad,
 * takes one from an AdManager guard, fails at once, or starts a load. Platform callbacks come back
 * as slot events, ids formed from the slot's eventBase plus an AdEvent ordinal, and onSlotEvent
 * turns them into tracking and the final answer. Banners are handled separately, keyed by
 * placement name and shown only once loaded.
 */
package app.core

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.core.AdEvent.*
import app.core.EventType.*
import app.core.MessageCode.*
import com.google.android.gms.ads.*
import com.h.a.Holyqiqi_BannerOptions
import com.ironsource.mediationsdk.IronSource
import kotlinx.atomicfu.atomic
import kotlin.math.roundToInt

/** What ad platforms report. */
enum class AdEvent { VideoPlatformLoad, VideoPlatformLoadError, VideoPlatformOpen, VideoPlatformReward, VideoPlatformClose, VideoPlatformShowError }

/** Where a slot's ads come from. */
class AdProvider(private val type: String, private val network: String, private val unitId: String) {
    fun slotName() = "$network-$type"
    fun network() = network
    fun placementId() = unitId
    fun adType() = type
    fun adUnitId() = unitId
}

class AdRequest(val pname: String, val msg: String = "")

/** Sends ad events to the SDK server as "ad_<name>". */
object AdTracker {
    /**
     * In map + mapOf(...) the right-hand entries win, so a caller key named network, ad_type or
     * ad_unit_id is replaced by the provider's value. The event name gets the "ad_" prefix, so
     * trackRequest sends "ad_request".
     */
    fun track(name: String, provider: AdProvider, map: Map<String, Any?>) = AppSession.tracker.send("ad_$name",
        map + mapOf("network" to provider.network(), "ad_type" to provider.adType(), "ad_unit_id" to provider.adUnitId()))

    fun trackRequest(provider: AdProvider, req: AdRequest) = track("request", provider, mapOf("pname" to req.pname))

    fun trackFailure(provider: AdProvider, req: AdRequest) = track("fail", provider, mapOf("pname" to req.pname, "msg" to req.msg))
}

/** A guard platform: loads and shows GuardAds for an AdManager. */
interface AdPlatform {
    fun getName(): String
    fun isAvailable(): Boolean
    fun load(ad: GuardAd)
    fun show(ad: GuardAd)
}

/** A guard ad; its platform's events go to the AdManager's channel [event]. */
class GuardAd(val event: Int, val expires: Int, val platformName: String, val adType: String, val unionId: String) {
    /**
     * Stays null until take binds a slot; while it is null, AdmobPlatform.show drops every event
     * except the close.
     */
    val slot = atomic<AdSlot?>(null)
    var ad: Any? = null

    fun load(v: Any?) { ad = v }

    /** Binds this ad to the slot that shows it. */
    fun take(s: AdSlot) {
        slot.value = s
        s.setAd(this)
    }

    /**
     * Posts on the manager's channel with the payload Pair(event, Triple(adEvent, this, value)),
     * so the handler knows which guard ad raised it.
     */
    fun send(e: AdEvent, v: Any?) = EventBus.post(event, event to Triple(e, this, v))
}

/** The interstitial ads' guard, made at init. */
object SecondaryAdManager {
    /**
     * Null until Ads.start runs; until then guardOf returns null and show requests skip the guard
     * branch.
     */
    @Volatile var instance: AdManager? = null
    fun current() = instance
}

/** A banner point's platform values. */
interface Platform {
    fun getPlatformName(): String
    fun getUnionId(): String
    fun getAppName(): String
    fun getDeviceId(): String
    fun getPlatformType(): String

    companion object {
        /** Starts the ad mediation SDK. */
        fun init() = IronSource.init(ActivityHolder.current()!!, AppConfig.adAppKey)
    }
}

/** A reward, interstitial or app-open ad of one union id; [waiting] is the request its events answer. */
class VideoSlot(type: String, unionId: String) : AdSlot(DeviceIds.uniqueId()) {
    /**
     * App-open ads go to admob and the other types to ironsource; the network chosen here decides
     * which load and show path Ads uses.
     */
    override val provider = AdProvider(type, if (type == Ads.APP_OPEN) "admob" else "ironsource", unionId)
    /**
     * -1 means no request is waiting; otherwise it holds the EventType ordinal of the request to
     * answer.
     */
    var waiting = -1
    var show = false
    var rewarded = false
    var pname = ""

    /**
     * There are six AdEvents, so a slot uses six consecutive ids from eventBase; eventOf reverses
     * the mapping, and an id outside that range throws an index exception.
     */
    fun eventIds() = AdEvent.entries.map { eventBase + it.ordinal }.toIntArray()
    fun eventOf(id: Int) = AdEvent.entries[id - eventBase]
    /**
     * getAndSet(null) empties the cache in one step, so a cached ad is handed out at most once;
     * the result is null when the cache is empty.
     */
    fun take() = cache.getAndSet(null)?.second
}

/**
 * Turns Google Mobile Ads load callbacks into AdEvents; any type other than reward or inter loads
 * an app-open ad.
 */
private fun gmaLoad(type: String, unitId: String, to: (AdEvent, Any?) -> Unit) {
    val cb = object : AdLoadCallback<Any>() {
        override fun onAdLoaded(ad: Any) = to(VideoPlatformLoad, ad)
        override fun onAdFailedToLoad(error: AdError) = to(VideoPlatformLoadError, error.message)
    }
    val c = ActivityHolder.current()!!
    when (type) {
        Ads.REWARD -> RewardedAd.load(c, unitId, cb)
        Ads.INTER -> InterstitialAd.load(c, unitId, cb)
        else -> AppOpenAd.load(c, unitId, cb)
    }
}

private fun gmaShow(ad: Any?, to: (AdEvent, Any?) -> Unit) {
    // A null ad, or one that is not full screen, is reported as VideoPlatformShowError "no ad"
    // rather than shown.
    if (ad !is FullScreenAd) return to(VideoPlatformShowError, "no ad")
    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() = to(VideoPlatformOpen, null)
        override fun onAdDismissedFullScreenContent() = to(VideoPlatformClose, null)
    }
    val a = ActivityHolder.current()!!
    // Only a rewarded ad gets a reward listener, so interstitial and app-open ads never report
    // VideoPlatformReward.
    if (ad is RewardedAd) ad.show(a) { to(VideoPlatformReward, null) } else ad.show(a)
}

/** Google Mobile Ads as a guard platform; the close goes through the manager. */
class AdmobPlatform : AdPlatform {
    override fun getName() = "admob"
    override fun isAvailable() = ActivityHolder.current() != null
    override fun load(ad: GuardAd) = gmaLoad(ad.adType, ad.unionId, ad::send)
    /**
     * The close goes to the guard's own channel through ad.send; open, reward and show errors go
     * to the bound slot's sendEvent instead, and are dropped while no slot is bound.
     */
    override fun show(ad: GuardAd) = gmaShow(ad.ad) { e, v -> if (e == VideoPlatformClose) ad.send(e, v) else ad.slot.value?.sendEvent(e, v) }
}

/** The ad jobs: slots by ad type and union id, the guards and the banner points. */
object Ads : HandlerRegistry {
    const val REWARD = "reward"
    const val INTER = "inter"
    const val APP_OPEN = "appopen"
    private val slots = mutableMapOf<String, VideoSlot>()
    private val slotEvents = EventHandler(::onSlotEvent)
    private val banners = linkedMapOf<String, PlatformAdapter>()
    private var shownBanners = emptyList<String>()

    /** Makes the guards (Google Mobile Ads when AdmobEnable is 1), loading after init. */
    fun start(): Ads {
        val info = AppSession.appInfo()
        AdManager.instance = guard(REWARD, info.rewardUnionId)
        SecondaryAdManager.instance = guard(INTER, info.interUnionId)
        // Loading is posted to the main thread, so it starts after start() returns and both
        // managers exist.
        MainThreadDispatcher.post { AdManager.current()?.loadAll(); SecondaryAdManager.current()?.loadAll() }
        return this
    }

    /**
     * When admobEnabled is false the manager gets an empty option list, that is, no platform to
     * load guard ads from.
     */
    private fun guard(type: String, unionId: String) =
        AdManager(type, if (AppConfig.admobEnabled) listOf(AdManager.Option(AdmobPlatform(), unionId, 3600000)) else emptyList())

    override fun getHandlers() = listOf(slotEvents)

    /** The load requests, then the show requests, each for reward, interstitial and app-open ads. */
    private val requests = listOf(RewardAdLoad, FullVideoAdLoad, AppOpenAdLoad, RewardAdShow, FullVideoAdShow, AppOpenAdStart)

    /**
     * Each request type gets its own DirectEventHandler whose channel id is the EventType ordinal,
     * all sharing onRequest; stopping and the two banner calls get their own handlers.
     */
    override fun getChannels(): List<QueuedEventHandler<*, *>> = requests.map { DirectEventHandler(it.ordinal, ::onRequest) } +
        listOf(DirectEventHandler(AppOpenAdStop.ordinal, ::onAppOpenStop), DirectEventHandler(BannerAdInit.ordinal, ::onBannerInit),
            DirectEventHandler(BannerAdShow.ordinal, ::onBannerShow))

    /**
     * The key is type, "^" and union id; getOrPut subscribes a new slot's six event ids exactly
     * once, and later requests reuse the slot.
     */
    fun slot(type: String, unionId: String) = slots.getOrPut("$type^$unionId") {
        VideoSlot(type, unionId).also { slotEvents.subscribe(*it.eventIds()) }
    }

    private fun guardOf(s: VideoSlot) = if (s.adType == REWARD) AdManager.current() else SecondaryAdManager.current()

    /** (unionId, pname, skipLoading): a show takes a loaded ad, else a guard ad, else (unless skipLoading) loads one. */
    private fun onRequest(event: Int, call: Triple<String, String, Boolean>, ctx: EventContext) {
        // i is the request's position in requests; for example FullVideoAdShow has i = 4, and 4 %
        // 3 = 1 selects INTER and interUnionId, with show true because 4 > 2.
        val i = requests.indexOf(EventType.entries[event])
        val info = AppSession.appInfo()
        val s = slot(listOf(REWARD, INTER, APP_OPEN)[i % 3], call.first.ifEmpty { listOf(info.rewardUnionId, info.interUnionId, info.appOpenUnionId)[i % 3] })
        // A second request on the same slot before the first is answered overwrites waiting, so
        // the answer goes only to the newer channel.
        s.waiting = event
        s.show = i > 2
        s.pname = call.second
        when {
            s.isCacheValid -> if (s.show) show(s) else answer(s, Success)
            // Only reward and interstitial show requests may borrow a guard ad, and only when
            // skipAdGuard is off and takeAd returns true.
            s.show && s.adType != APP_OPEN && !AppSession.skipAdGuard.value && guardOf(s)?.takeAd(s) == true -> show(s)
            call.third -> answer(s, AdFail)
            else -> load(s)
        }
    }

    /** A start still waiting answers AdAppOpenStop, and a load still running shows nothing. */
    private fun onAppOpenStop(event: Int, data: Any?, ctx: EventContext) {
        // Only the slot for the manifest's app-open union id is reset. Because show is now false,
        // a load that finishes later caches its ad and answers instead of showing it.
        slot(APP_OPEN, AppSession.appInfo().appOpenUnionId).apply { show = false; waiting = -1 }
        // Code 0 with the AdAppOpenStop ordinal goes to the AppOpenAdStart channel.
        EventBus.post(AppOpenAdStart.ordinal, 0, AdAppOpenStop.ordinal)
    }

    private fun onSlotEvent(event: Int, data: Any?, ctx: EventContext) {
        // Data is either the slot itself or a Pair(slot, value), depending on what the platform
        // callback passed.
        val s = (if (data is Pair<*, *>) data.first else data) as VideoSlot
        val v = (data as? Pair<*, *>)?.second
        when (s.eventOf(event)) {
            VideoPlatformLoad -> { s.setAd(v!!); if (s.show) show(s) else answer(s, Success) }
            // The failure is tracked with the platform's message as text, then AdFail answers the
            // waiting request.
            VideoPlatformLoadError, VideoPlatformShowError -> { s.trackFailure(AdRequest(s.pname, "$v")); answer(s, AdFail) }
            VideoPlatformOpen -> AdTracker.track("show", s.provider, mapOf("pname" to s.pname))
            VideoPlatformReward -> s.rewarded = true
            // A reward ad closed without a VideoPlatformReward answers AdRewardFail; every other
            // close answers Success.
            VideoPlatformClose -> answer(s, if (s.adType == REWARD && !s.rewarded) AdRewardFail else Success)
        }
    }

    private fun answer(s: VideoSlot, msg: MessageCode) {
        // The code is 1 only for Success; waiting is then cleared, so events after the answer post
        // to -1.
        EventBus.post(s.waiting, if (msg == Success) 1 else 0, msg.ordinal)
        s.waiting = -1
    }

    private fun load(s: VideoSlot) {
        s.trackRequest(AdRequest(s.pname))
        // The request is tracked before loading; the network set in VideoSlot picks Google Mobile
        // Ads or IronSource.
        if (s.network == "admob") gmaLoad(s.adType, s.getAdUnitId(), s::sendEvent) else IronSource.loadAd(s.getAdUnitId(), ironSource(s))
    }

    private fun show(s: VideoSlot) {
        // Cleared before every show, so a reward from an earlier show cannot satisfy this one.
        s.rewarded = false
        val ad = s.take()
        when {
            // A guard ad put into the cache by GuardAd.take is handed back to its manager to show.
            ad is GuardAd -> guardOf(s)!!.showAd(s, ad)
            s.network == "admob" -> gmaShow(ad, s::sendEvent)
            else -> IronSource.showAd(s.getAdUnitId(), s.adType == REWARD, ironSource(s))
        }
    }

    /**
     * The listener's text is prefixed to find the AdEvent, so "Close" becomes VideoPlatformClose;
     * a name with no such entry makes valueOf throw IllegalArgumentException.
     */
    private fun ironSource(s: VideoSlot) = IronSource.AdListener { s.sendEvent(AdEvent.valueOf("VideoPlatform$it"), s.getAdUnitId()) }

    /**
     * A later init with the same pname replaces that point's adapter, and the new adapter gets its
     * own view on its next show.
     */
    private fun onBannerInit(event: Int, list: List<Holyqiqi_BannerOptions>, ctx: EventContext) =
        list.forEach { banners[it.pname] = PlatformAdapter(it, "ironsource") }

    /** Shows the given points' banners (made and loaded on first show) and hides the others. */
    private fun onBannerShow(event: Int, keys: List<String>, ctx: EventContext) {
        shownBanners = keys
        val a = ActivityHolder.current()!!
        // A banner view is created and loaded only once per adapter; keys without a registered
        // point are ignored.
        for ((key, p) in banners) if (key in keys && p.pendingResult.value == null) {
            p.pendingResult.value = IronSource.createBanner(a).also {
                a.addContentView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight(), Gravity.BOTTOM))
            }
            // The load result sets loadedFlag only when the text is "Load"; the layout is then
            // redone so the banner appears if it is still wanted.
            IronSource.loadAd(p.getUnionId()) { p.loadedFlag.value = it == "Load"; layoutBanners() }
        }
        layoutBanners()
    }

    private fun layoutBanners() {
        // A view is visible only when its point was in the last show and its load succeeded;
        // points without a view are skipped.
        for ((key, p) in banners) (p.pendingResult.value as View?)?.visibility =
            if (key in shownBanners && p.loadedFlag.value) View.VISIBLE else View.GONE
    }

    /** A 50 dp banner in pixels. */
    fun bannerHeight() = (50 * ActivityHolder.current()!!.resources.displayMetrics.density).roundToInt()
}
