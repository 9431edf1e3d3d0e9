/*
 * Drives the plugin's ad calls under Robolectric on top of the SDK that SdkTestBase starts once,
 * checking the code and message each call answers with. A show with nothing loaded falls back to a
 * guard ad unless skipAdGuard or adsDisabled is set, in which case it answers AdFail. The looper
 * is idled after each async call because ad callbacks arrive as posted work. reset restores the
 * shared IronSource key and flags after every test.
 */
package com.h

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import app.core.*
import com.ironsource.mediationsdk.IronSource
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.SdkServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdTest : SdkTestBase() {
    /**
     * A success answer: code 1, the formatted Success message, no data. fail gives code 0 with the
     * given code's message.
     */
    private fun ok() = Triple(1, ErrorReporter.formatMessage(MessageCode.Success.ordinal), null as String?)
    private fun fail(m: MessageCode) = Triple(0, ErrorReporter.formatMessage(m.ordinal), null as String?)

    @After
    fun reset() {
        // Re-inits with the real key because the guard test breaks loading with an empty one.
        IronSource.init(ActivityHolder.current()!!, AppConfig.adAppKey)
        AppSession.skipAdGuard.value = false
        AppSession.adsDisabled().value = false
    }

    @Test
    fun rewardPreloadThenShowAnswersRewardAndTracks() {
        start()
        val load = Answer()
        val show = Answer()
        Holyqiqi_UnityPlugin.rewardAdPreLoad(null, load)
        idle()
        Holyqiqi_UnityPlugin.rewardAdShow(null, "shop", show)
        idle()
        assertEquals(listOf(ok()), load.calls)
        assertEquals(listOf(ok()), show.calls)
        // Load and show are also tracked to the local server as ad_request and ad_show.
        waitUntil { SdkServer.received.map { it.first }.containsAll(listOf("/flowsdk/ad_request", "/flowsdk/ad_show")) }
    }

    @Test
    fun fullVideoShowSkipLoadingAnswersAtOnceElseLoadsFirst() {
        start()
        AppSession.skipAdGuard.value = true
        val skip = Answer()
        val shown = Answer()
        Holyqiqi_UnityPlugin.fullVideoAdShow("inter-2", "menu", true, skip)
        // With the flag true and nothing loaded, the answer comes at once, before any idle,
        // because the guard is skipped.
        assertEquals(listOf(fail(MessageCode.AdFail)), skip.calls)
        Holyqiqi_UnityPlugin.fullVideoAdPreload("inter-2")
        idle()
        Holyqiqi_UnityPlugin.fullVideoAdShow("inter-2", "menu", true, shown)
        idle()
        // With the flag false, an unloaded unit is loaded first and then shown, so it still
        // answers success.
        Holyqiqi_UnityPlugin.fullVideoAdShow("inter-3", "menu", false, shown)
        idle()
        assertEquals(listOf(ok(), ok()), shown.calls)
    }

    @Test
    fun nativeAdShowSendsOnAdCallback() {
        start()
        Holyqiqi_UnityPlugin.nativeAdShow(1, "", "bag", "a")
        idle()
        Holyqiqi_UnityPlugin.nativeAdShow(2, "", "bag", "b")
        idle()
        // Each native show sends OnAdCallback to the Receiver game object, with a leading 1
        // followed by its first and last arguments.
        assertEquals(listOf("1,1,a", "1,2,b"), UnityPlayer.messages.filter { it.first == "Receiver" && it.second == "OnAdCallback" }.map { it.third })
    }

    @Test
    fun appOpenStartShowsAndStopEndsWaitingStart() {
        start()
        val first = Answer()
        val second = Answer()
        Holyqiqi_UnityPlugin.appOpenAdLoad()
        idle()
        Holyqiqi_UnityPlugin.appOpenAdStart("launch", first)
        idle()
        Holyqiqi_UnityPlugin.appOpenAdStart("resume", second)
        // Stopping before the second start's ad is shown answers that start with AdAppOpenStop and
        // leaves the first start's success as it was.
        Holyqiqi_UnityPlugin.appOpenAdStop()
        idle()
        assertEquals(listOf(ok()), first.calls)
        assertEquals(listOf(fail(MessageCode.AdAppOpenStop)), second.calls)
    }

    @Test
    fun bannerShowsGivenPointsAndHidesOthers() {
        start()
        Holyqiqi_UnityPlugin.bannerAdInit("""[{"unionId":"","pname":"home"},{"unionId":"b2","pname":"shop"}]""")
        val content = ActivityHolder.current()!!.findViewById<ViewGroup>(android.R.id.content)!!
        val before = content.childCount
        Holyqiqi_UnityPlugin.bannerAdShow("""["home"]""")
        idle()
        Holyqiqi_UnityPlugin.bannerAdShow("""["shop"]""")
        idle()
        // The two banners are the views added to the content frame after init; showing shop hides
        // home and gives shop the fit height.
        val (home, shop) = (before until content.childCount).map { content.getChildAt(it) }
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(home.visibility, shop.visibility))
        assertEquals(Holyqiqi_UnityPlugin.bannerAdFitHeightPx(), shop.layoutParams.height)
    }

    @Test
    fun guardShowsWhenNothingLoadsUnlessSkippedOrDisabled() {
        start()
        idle()
        // An empty key makes every real reward load fail, so the first show is answered by the
        // guard ad.
        IronSource.init(ActivityHolder.current()!!, "")
        val answers = Answer()
        Holyqiqi_UnityPlugin.rewardAdShow("r-9", "shop", answers)
        idle()
        AppSession.skipAdGuard.value = true
        Holyqiqi_UnityPlugin.rewardAdShow("r-9", "shop", answers)
        idle()
        AppSession.skipAdGuard.value = false
        AppSession.adsDisabled().value = true
        Holyqiqi_UnityPlugin.rewardAdShow("r-9", "shop", answers)
        idle()
        assertEquals(listOf(ok(), fail(MessageCode.AdFail), fail(MessageCode.AdFail)), answers.calls)
    }

    @Test
    fun guardRetriesLoadErrorAfterThreeSeconds() {
        start()
        val loads = mutableListOf<GuardAd>()
        val platform = object : AdPlatform {
            override fun getName() = "test"
            override fun isAvailable() = true
            override fun load(ad: GuardAd) {
                loads += ad
                // The first load reports an error and every later one a success, so the retry can
                // be observed.
                ad.send(if (loads.size == 1) AdEvent.VideoPlatformLoadError else AdEvent.VideoPlatformLoad, "ad")
            }
            override fun show(ad: GuardAd) {}
        }
        val manager = AdManager(Ads.REWARD, listOf(AdManager.Option(platform, "u", 1000)))
        val slot = Ads.slot(Ads.REWARD, "retry")
        manager.loadAll()
        assertFalse(manager.takeAd(slot))
        // After three seconds of looper time the retried load has succeeded and its GuardAd fills
        // the slot.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(manager.takeAd(slot))
        assertSame(loads[1], slot.ad)
    }

    @Test
    fun rewardClosedWithoutRewardAnswersRewardFail() {
        start()
        val answers = Answer()
        Holyqiqi_UnityPlugin.rewardAdPreLoad("r-5", Answer())
        idle()
        Holyqiqi_UnityPlugin.rewardAdShow("r-5", "shop", answers)
        // Closing without a reward event first answers the pending show with AdRewardFail.
        Ads.slot(Ads.REWARD, "r-5").sendEvent(AdEvent.VideoPlatformClose, null)
        idle()
        assertEquals(listOf(fail(MessageCode.AdRewardFail)), answers.calls)
    }

    @Test
    fun cachedAdExpires() {
        val slot = object : AdSlot(0, 50) {
            override val provider = AdProvider(Ads.REWARD, "ironsource", "u")
        }
        // The slot built here holds its ad as valid right after setAd, and no longer after a 60 ms
        // sleep.
        slot.setAd("ad")
        assertTrue(slot.isCacheValid)
        Thread.sleep(60)
        assertFalse(slot.isCacheValid)
    }
}
