/*
 * Keeps up to one loaded guard ad per ad platform, ready to hand to an ad slot, and reloads
 * platforms after errors and closes. Construction registers the manager with EventBus, and its
 * channel routes platform events to onPlatformLoad. loadAll starts a load for every option, and a
 * successful load stores the ad in pending under its platform name. takeAd removes one pending ad
 * and gives it to the slot. A load error retries that platform after three seconds, and a close
 * forwards the event to the slot and then reloads that platform.
 */
package app.core

import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AdManager(
    private val adType: String,
    options: List<Option>
) : HandlerRegistry {
    private val eventId = DeviceIds.uniqueId()
    /**
     * Keyed by the platform's getName(). Duplicate names keep only the last option.
     */
    private val options = options.associateBy { it.platform.getName() }

    data class Option(
        val platform: AdPlatform,
        val unionId: String,
        val expires: Int
    )

    init {
        EventBus.register(this)
    }

    /**
     * Loaded ads waiting to be taken. There is at most one per platform name, because a newer load
     * overwrites the older one.
     */
    private val pending = mutableMapOf<String, GuardAd>()

    override fun getChannels(): List<QueuedEventHandler<*, *>> {
        // Binds eventId to onPlatformLoad. Every GuardAd built in loadOption carries the same
        // eventId.
        return listOf(PairEventHandler(eventId, ::onPlatformLoad))
    }

    /**
     * Looks only at the session's ads-disabled flag and the platforms' own availability. It does
     * not check whether anything is pending.
     */
    fun hasAvailable() : Boolean {
        if(AppSession.adsDisabled().value) {
            return false
        }

        for((_, option) in options) {
            if(option.platform.isAvailable()) {
                return true
            }
        }

        return false
    }

    fun loadAll() {
        for ((name, option) in options) {
            loadOption(name, option)
        }
    }

    private fun onPlatformLoad(
        event: Int,
        data: Triple<AdEvent, GuardAd, Any?>,
        context: EventContext
    ) {
        // e is the event, g is the guard ad it concerns, and v is an optional payload passed to
        // load or to the slot.
        val (e, g, v) = data
        when (e) {
            AdEvent.VideoPlatformLoadError -> {
                // Drops any stale ad for the platform before retrying. If the name has no option,
                // no retry is scheduled.
                pending.remove(g.platformName)
                val option = options[g.platformName]
                if (null != option) {
                    MainThreadDispatcher.postDelayed(3.0.toDuration(DurationUnit.SECONDS)) {
                        loadOption(g.platformName, option)
                    }
                }
            }

            AdEvent.VideoPlatformLoad -> {
                Napier.d(
                    tag = AdManager::class.simpleName,
                    message = { "load guard ad succ,platform-${g.platformName},adType-${g.adType}" })

                // The payload goes to the ad, which then replaces any earlier pending ad for the
                // same platform.
                g.load(v)
                pending[g.platformName] = g
            }

            AdEvent.VideoPlatformClose -> {
                // If the ad has no slot, the event is dropped, but the reload below still runs.
                g.slot.value?.sendEvent(e, v)
                MainThreadDispatcher.post {
                    loadPlatform(g.platformName)
                }
            }
            else -> {}
        }
    }

    fun takeAd(vad: AdSlot): Boolean {
        // Returns false when ads are disabled or no platform is available, even if ads are
        // pending.
        if (!hasAvailable()) {
            return false
        }

        // mutableMapOf keeps insertion order, so this picks the earliest-inserted platform. The ad
        // is removed before take, so it cannot be handed out twice.
        val ad = pending.values.firstOrNull() ?: return false
        pending.remove(ad.platformName)

        ad.take(vad)
        AdTracker.track("stuff", vad.provider, mutableMapOf())

        Napier.i(
            tag = AdManager::class.simpleName,
            message = { "take guard ad,platform-${ad.platformName},adType-${ad.adType}" }
        )
        return true
    }

    fun showAd(vad: AdSlot, gad: GuardAd) {
        // An unconfigured platform sends VideoPlatformShowError to the slot instead of showing.
        val option = options[gad.platformName] ?: run {
            vad.sendEvent(AdEvent.VideoPlatformShowError, Exception("Guard not support platform-${gad.platformName}"))
            return
        }
        option.platform.show(gad)
    }

    private fun loadPlatform(platformName: String) {
        val option = options[platformName]
        if (null != option) {
            loadOption(platformName, option)
        }
    }

    private fun loadOption(platformName: String, option: Option) {
        // Builds a fresh GuardAd from eventId, the option's expires and unionId, the platform name
        // and adType.
        option.platform.load(
            GuardAd(
            eventId,
            option.expires,
            platformName,
            adType,
            option.unionId
        )
        )
    }

    /** Drops the loaded guard ads. */
    fun release() = pending.clear()

    companion object {
        /** The reward ads' guard, made at init. */
        @Volatile var instance: AdManager? = null
        fun current() = instance
    }
}
