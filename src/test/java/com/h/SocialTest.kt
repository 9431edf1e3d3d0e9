/*
 * Checks analytics events and the invite flow: sharing an invite link, turning that link's install
 * data into an accepted invite, counting invites by campaign and claiming rewards. call runs one
 * plugin call and returns its only answer once it arrives.
 */
package com.h

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.core.ActivityHolder
import app.core.AfConversionHandler
import app.core.AppSession
import app.core.EventBus
import app.core.EventContext
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.SdkServer

@RunWith(RobolectricTestRunner::class)
class SocialTest : SdkTestBase() {
    private fun call(f: (Answer) -> Unit) = Answer().also { a -> f(a); waitUntil { a.calls.isNotEmpty() } }.calls.single()

    @Test
    fun pushEventLogsToAnalytics() {
        start()
        Holyqiqi_UnityPlugin.pushEvent("level_up", """{"level":3}""")
        val (name, values) = FirebaseAnalytics.getInstance(ActivityHolder.current()!!).events.last()
        // Event values reach analytics as strings, so level 3 arrives as "3".
        assertEquals("level_up" to "3", name to values!!.getString("level"))
    }

    @Test
    fun inviteWithoutTypeAnswersParamsError() {
        start()
        assertEquals(Triple(0, "res_text_params_error", ""), call { Holyqiqi_UnityPlugin.socialInvite(null, "spring", null, it) })
    }

    @Test
    fun acceptedInviteIsCountedAndRewardedOnce() {
        start()
        // There is no conversion data yet, so socialFrom fails.
        assertEquals(0, call { Holyqiqi_UnityPlugin.socialFrom(it) }.first)
        AppSession.user().setUid("u7")
        // Robolectric gives each test method a new Instrumentation: the share sheet starts from this test's activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also(ActivityHolder::set)
        assertEquals(1, call { Holyqiqi_UnityPlugin.socialInvite("whatsapp", "spring", "lv9", it) }.first)
        // The share is wrapped in a chooser; the real intent is its EXTRA_INTENT, and the link is
        // that intent's text.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val link = Uri.parse(shared.getStringExtra(Intent.EXTRA_TEXT))
        // The link carries the channel, the uid set above and the invite's last argument.
        assertEquals(listOf("whatsapp", "u7", "lv9"), listOf("af_channel", "af_sub1", "af_sub2").map(link::getQueryParameter))

        // The install from that link: AppsFlyer's conversion data, given twice (two launches).
        val data = mapOf("media_source" to link.getQueryParameter("pid")!!, "campaign" to link.getQueryParameter("c")!!,
            "af_sub1" to "u7", "af_sub2" to "lv9")
        // Each round waits for the accept request; the final count shows that the second
        // conversion sent no further one.
        repeat(2) { AfConversionHandler.instance(0, data, EventContext(EventBus)); waitUntil { SdkServer.received.any { it.first == "/social/accept" } } }
        // socialFrom now answers with the conversion data as JSON.
        assertEquals(JSONObject(data).toString(), call { Holyqiqi_UnityPlugin.socialFrom(it) }.third)

        for (campaign in listOf(null, "spring", "autumn")) {
            val counted = mutableListOf<Any?>()
            if (campaign == null) Holyqiqi_SDK.socialInviteCount { _, _, n -> counted += n } else Holyqiqi_SDK.socialInviteCount(campaign) { _, _, n -> counted += n }
            waitUntil { counted.isNotEmpty() }
            // Counts with no campaign and with spring include the accepted invite; autumn has
            // none.
            assertEquals(if (campaign == "autumn") 0 else 1, counted.single())
        }
        assertEquals(Triple(1, "res_text_success", ""), call { Holyqiqi_UnityPlugin.socialInviteCount(it) })
        repeat(2) { Holyqiqi_UnityPlugin.socialInviteReward() }
        waitUntil { SdkServer.received.count { it.first == "/social/reward" } == 2 }
        // Rewards are sent once per call, so twice here, while the accept stays single.
        assertEquals(1, SdkServer.received.count { it.first == "/social/accept" })
    }
}
