/*
 * Keeps at most one loaded ad per slot, stamped with the time it was stored, and treats it as
 * usable only until `expires` milliseconds have passed. Slot identity comes from the abstract
 * `provider`, which subclasses supply. Events are posted to `EventBus` under ids offset from
 * `eventBase`, and request tracking is passed to `AdTracker` together with the provider.
 */
package app.core

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * 封装广告位
 * @param eventBase   广告事件基索引
 */
abstract class AdSlot(protected val eventBase: Int, private val expires: Int = 120000) {

    /**
     * Holds the store time from `Clock.now()` and the ad object, and stays null until `setAd` is
     * first called.
     */
    protected val cache: AtomicRef<Pair<Long, Any>?> = atomic(null)

    open val slotName get() = provider.slotName()

    /**
     * Null channel, version or uid become empty strings, so every part keeps its place in the key.
     */
    fun buildCacheKey(): String {
        val keys = mutableListOf(
                AppSession.appInfo().appId(),
                AppSession.appInfo().channel() ?: "",
                AppSession.appInfo().version() ?: "",
                AppSession.user().getUid() ?: ""
        )

        //composite keys by its provider
        keys.add(provider.network())

        // The result is appId, channel, version, uid and network joined by "^".
        return keys.joinToString("^")
    }


    abstract val provider: AdProvider

    val network: String get() = provider.network()
    val ad: Any? get() = cache.value?.second
    val placementId: String get() = provider.placementId()
    open val adType: String get() = provider.adType()
    open fun getAdUnitId() = provider.adUnitId()


    val isCacheValid: Boolean
        get() = cache.value?.run {
            // For example, an ad stored at 1000 with the default expiry stays valid while now is
            // below 121000; an empty cache is invalid.
            first + expires > Clock.now()
        } ?: false


    fun setAd(ad: Any) {
        cache.value = Clock.now() to ad
    }


    open fun sendEvent(event: AdEvent, data: Any?) {
        // The id is `eventBase` plus the event's ordinal, and the payload is the slot alone or a
        // pair of the slot and the data.
        EventBus.post(eventBase + event.ordinal,
                if (data != null) this to data else this,
                true)
    }


    open fun trackRequest(data: AdRequest) {
        AdTracker.trackRequest(provider, data)
    }

    open fun trackFailure(data: AdRequest) {
        AdTracker.trackFailure(provider, data)
    }
}
