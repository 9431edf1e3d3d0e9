/*
 * A Robolectric run that plays the game's part against the SDK: it starts SdkServer, sets
 * remote-config defaults, builds the activity and then drives Holyqiqi_UnityPlugin section by
 * section. The sections are init and config, login, charge, ads, and events and social. Each
 * asynchronous call is followed by idle(), so its answer prints before the next section begins.
 * Every callback is a cb() printer tagged with the call's name. At the end it dumps the
 * UnitySendMessage log and the names of the requests the server received, then stops the server.
 */
package example

import android.content.Intent
import android.os.Looper.getMainLooper
import app.core.ActivityHolder
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.h.Holyqiqi_UnityCallback
import com.h.Holyqiqi_UnityPlayerActivity
import com.h.Holyqiqi_UnityPlugin
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.SdkServer

/**
 * Plays Unity's part under Robolectric: launches the activity, then makes Holyqiqi_UnityPlugin's
 * calls one after another and prints each answer and what UnitySendMessage received.
 * Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Each of the ten rounds sleeps 50 ms before draining the main looper, giving other threads up
     * to about half a second to post work; a single drain would miss anything posted after it ran.
     */
    private fun idle() = repeat(10) {
        Thread.sleep(50)
        shadowOf(getMainLooper()).idle()
    }

    /**
     * The tag lets each printed answer be matched to its call; data is printed as "null" when the
     * SDK passes none.
     */
    private fun cb(name: String) = object : Holyqiqi_UnityCallback {
        override fun onFinish(code: Int, msg: String, data: String?) = println("$name -> code=$code msg=$msg data=$data")
    }

    @Test
    fun run() {
        // What a server and the remote-config console would provide.
        SdkServer.start()
        // Defaults are set before the activity exists and before init, so they are already in
        // place when any later call reads remote config.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf("js_content" to """{"level":"1","speed":"2"}""", "ab_content" to """{"speed":"3"}""", "ab_id" to "example-ab")
        )
        // setup() takes the activity through create, start and resume before any plugin call is
        // made; the idle() after it lets its startup work finish.
        Robolectric.buildActivity(Holyqiqi_UnityPlayerActivity::class.java).setup()
        idle()

        // Flow
        Holyqiqi_UnityPlugin.init("""{"appv":"1.0.0","gameObject":"SdkReceiver"}""", cb("init"))
        idle()
        Holyqiqi_UnityPlugin.abtestConfig(cb("abtestConfig"))
        idle()
        Holyqiqi_UnityPlugin.requestReview(cb("requestReview"))
        idle()

        // Login
        Holyqiqi_UnityPlugin.login(cb("login"), cb("charge"))
        idle()
        Holyqiqi_UnityPlugin.link("gp", false, cb("link gp"))
        idle()
        // getLinkedList answers synchronously, so it is printed straight away with no idle().
        println("getLinkedList -> ${Holyqiqi_UnityPlugin.getLinkedList()}")
        Holyqiqi_UnityPlugin.customLoginToken(cb("customLoginToken"), null)
        idle()
        Holyqiqi_UnityPlugin.logout(cb("logout"))
        idle()
        // Both customLogin calls are sent before a single idle(), so their answers print after it,
        // in whatever order they arrive.
        Holyqiqi_UnityPlugin.customLogin("xx", cb("customLogin xx"), null)
        Holyqiqi_UnityPlugin.customLogin("gp", cb("customLogin gp"), null)
        idle()

        // Charge
        Holyqiqi_UnityPlugin.chargeSetCallback(cb("charge"))
        Holyqiqi_UnityPlugin.chargeProducts("""["gem1"]""", cb("chargeProducts"))
        // If this reaches ChargeHandler.charge, the empty product id is answered with
        // ChargeParamsError without querying billing; the next call uses a real id under the same
        // order id.
        Holyqiqi_UnityPlugin.charge("", "order-1")
        Holyqiqi_UnityPlugin.charge("gem1", "order-1")
        idle()
        // Recovery re-delivers every PURCHASED purchase, and chargeFinish then consumes the one
        // whose orderId is "GPA.1", if any.
        Holyqiqi_UnityPlugin.chargeRecovery()
        Holyqiqi_UnityPlugin.chargeFinish("GPA.1")
        idle()

        // Ads
        Holyqiqi_UnityPlugin.rewardAdPreLoad("", cb("rewardAdPreLoad"))
        idle()
        Holyqiqi_UnityPlugin.rewardAdShow("", "shop", cb("rewardAdShow"))
        Holyqiqi_UnityPlugin.fullVideoAdPreload("")
        idle()
        // The true is the skipLoading flag: with no cached or guard ad, onRequest answers AdFail
        // instead of starting a load.
        Holyqiqi_UnityPlugin.fullVideoAdShow("", "level_end", true, cb("fullVideoAdShow"))
        idle()
        Holyqiqi_UnityPlugin.nativeAdShow(1, "", "bag", "gold=10")
        idle()
        Holyqiqi_UnityPlugin.appOpenAdLoad()
        idle()
        Holyqiqi_UnityPlugin.appOpenAdStart("launch", cb("appOpenAdStart"))
        idle()
        // The second start is stopped at once: onAppOpenStop clears the slot's waiting channel and
        // show flag and posts AdAppOpenStop to the start channel.
        Holyqiqi_UnityPlugin.appOpenAdStart("resume", cb("appOpenAdStart again"))
        Holyqiqi_UnityPlugin.appOpenAdStop()
        // Two banner points are registered, but only "home" is shown, so onBannerShow creates and
        // loads a banner for "home" alone and "shop" gets no view.
        Holyqiqi_UnityPlugin.bannerAdInit("""[{"unionId":"","pname":"home"},{"unionId":"","pname":"shop"}]""")
        Holyqiqi_UnityPlugin.bannerAdShow("""["home"]""")
        idle()
        println("bannerAdFitHeightPx -> ${Holyqiqi_UnityPlugin.bannerAdFitHeightPx()}")

        // Event and social
        Holyqiqi_UnityPlugin.pushEvent("level_up", """{"level":5,"mode":"hard"}""")
        Holyqiqi_UnityPlugin.socialInvite("whatsapp", "spring", "lv5", cb("socialInvite"))
        idle()
        // Robolectric records the chooser that the invite started; its EXTRA_INTENT is the inner
        // share intent carrying the text. If no activity was started, both values are null and
        // "null" is printed.
        val shared = shadowOf(ActivityHolder.current()).nextStartedActivity?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        println("share sheet text -> ${shared?.getStringExtra(Intent.EXTRA_TEXT)}")
        // The same invite with an empty type and a null third argument shows what the SDK does
        // without a share target.
        Holyqiqi_UnityPlugin.socialInvite("", "spring", null, cb("socialInvite no type"))
        Holyqiqi_UnityPlugin.socialFrom(cb("socialFrom"))
        Holyqiqi_UnityPlugin.socialInviteCount(cb("socialInviteCount"))
        idle()
        Holyqiqi_UnityPlugin.socialInviteCount("spring", cb("socialInviteCount spring"))
        idle()
        Holyqiqi_UnityPlugin.socialInviteReward()
        idle()

        // Everything the SDK sent to UnitySendMessage during the run is printed once, after all
        // the idle() calls.
        UnityPlayer.messages.forEach { println("UnitySendMessage $it") }
        // Only the first element of each received pair is printed.
        println("server received: ${SdkServer.received.map { it.first }}")
        SdkServer.stop()
    }
}
