/*
 * Checks init, remote-config effects, A/B config, review and the activity lifecycle against the
 * local SdkServer. All tests share one init, so only the first start() applies the remote map; the
 * name order makes that the lifecycle test.
 */
package com.h

import android.os.Looper.getMainLooper
import app.core.AppConfig
import app.core.AppSession
import app.core.EncodedValue
import app.core.ErrorReporter
import app.core.EventBus
import app.core.EventType
import app.core.FopenInfoProvider
import app.core.LocalStorage
import com.ironsource.mediationsdk.IronSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.SdkServer
import java.time.Duration

/**
 * The lifecycle test runs first, before the heartbeat it waits for is cleared with the looper.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class FlowTest : SdkTestBase() {
    /**
     * Served as Firebase remote config defaults; js_content and ab_content are JSON objects held
     * as strings.
     */
    private val remote = mapOf(
        "js_content" to """{"level":"1","speed":"2"}""", "ab_content" to """{"speed":"3","skin":null}""",
        "ab_id" to "ab-7", "login_types" to "gp,fb", "skip_ad_guard" to "1", "enable_push_runtime_log" to "1",
        "update" to "1,https://example.com/app",
    )

    /**
     * The f value of every request the server received on path, in arrival order.
     */
    private fun started(path: String) = SdkServer.received.filter { it.first == path }.map { it.second.getString("f") }

    @Test
    fun initAnswersOnceSetUpThenAgainWithoutSetup() {
        val (code, _, data) = start(remote).calls.single()
        assertEquals(1, code)
        val json = JSONObject(data!!)
        assertEquals("android", json["platform"])
        assertEquals("example-app-key", json["appKey"])
        assertEquals("2.1", json["appv"])
        // key is the options JSON exactly as init received it.
        assertEquals("""{"appv":"2.1","gameObject":"Receiver"}""", json["key"])
        assertEquals(true, json["ready"])
        val again = Answer()
        // A second init answers with the new appv without setting the SDK up again, so the session
        // version stays 2.1.
        Holyqiqi_UnityPlugin.init("""{"appv":"3.0"}""", again)
        idle()
        assertEquals("3.0", JSONObject(again.calls.single().third!!)["appv"])
        assertEquals("2.1", AppSession.appInfo().version())
    }

    @Test(expected = NullPointerException::class)
    fun initWithoutOptionsThrows() = Holyqiqi_UnityPlugin.init(null, Answer())

    @Test
    fun configForAbTestMergesAbContentOverJsContent() {
        start(remote)
        val answer = Answer()
        Holyqiqi_UnityPlugin.abtestConfig(answer)
        waitUntil { answer.calls.isNotEmpty() }
        // Keys in ab_content override those in js_content, and skin, which is null there, is left
        // out.
        assertEquals(JSONObject(mapOf("level" to "1", "speed" to "3")).toString(), answer.calls.single().third)
    }

    @Test
    fun requestReviewAnswersSuccess() {
        start(remote)
        val answer = Answer()
        Holyqiqi_UnityPlugin.requestReview(answer)
        waitUntil { answer.calls.isNotEmpty() }
        assertEquals(Triple(1, "res_text_success", ""), answer.calls.single())
    }

    @Test
    fun activityLifecycleAppliesRemoteConfigAndReportsStarts() {
        start(remote)
        // Posting RemoteConfig makes the SDK apply the fetched values; the asserts below check the
        // effects of login_types, ab_id, skip_ad_guard, enable_push_runtime_log and update.
        EventBus.post(EventType.RemoteConfig.ordinal, 1)
        idle()
        assertEquals(listOf("gp", "fb"), AppSession.account.getLoginTypes())
        assertEquals("ab-7", AppConfig.abId)
        assertTrue(AppSession.skipAdGuard.value && ErrorReporter.isEnabled && !AppSession.skipAdRevenue.value)
        // The update value shows an alert with this message.
        assertEquals("A new version is available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(AppSession.getAfConversion().value!!.hasData)
        waitUntil { LocalStorage.instance.get(EncodedValue("advertising_id")) == AppSession.user().getAdvertisingId() }
        waitUntil { started("/flowsdk/start") == listOf("1") }
        assertFalse(FopenInfoProvider.load().first)

        // Stopping this activity pauses IronSource and resuming it resumes IronSource, through the
        // events it posts; the return is reported as another start.
        val controller = Robolectric.buildActivity(Holyqiqi_UnityPlayerActivity::class.java).setup()
        controller.pause().stop()
        assertFalse(IronSource.isResumed)
        controller.restart().start().resume()
        assertTrue(IronSource.isResumed)
        waitUntil { started("/flowsdk/start") == listOf("1", "3") }

        // Advancing the looper 121 seconds lets the scheduled heartbeat run; its request carries
        // c_time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121))
        waitUntil { SdkServer.received.any { it.first == "/flowsdk/heartbeat" } }
        assertNotNull(SdkServer.received.last { it.first == "/flowsdk/heartbeat" }.second.optString("c_time"))
    }
}
