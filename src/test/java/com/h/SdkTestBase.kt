/*
 * Gives each test class a started SDK and a way to step it by hand: callbacks are recorded, the
 * main looper is drained explicitly, and asynchronous results are polled for.
 */
package com.h

import android.os.Looper.getMainLooper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.SdkServer

/**
 * Each test class runs in a JVM of its own: start() launches the activity and inits the SDK once
 * for all of a class's tests, as a game does.
 */
open class SdkTestBase {
    class Answer : Holyqiqi_UnityCallback {
        val calls = mutableListOf<Triple<Int, String, String?>>()
        override fun onFinish(code: Int, msg: String, data: String?) {
            calls += Triple(code, msg, data)
        }
    }

    fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Up to 250 rounds 20 ms apart, about five seconds, draining the looper before each check;
     * fails the test on timeout.
     */
    fun waitUntil(check: () -> Boolean) {
        repeat(250) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun start(remote: Map<String, Any> = emptyMap()): Answer {
        init.takeIf { it.calls.isNotEmpty() }?.let { return it }
        SdkServer.start()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(remote)
        Robolectric.buildActivity(Holyqiqi_UnityPlayerActivity::class.java).setup()
        Holyqiqi_UnityPlugin.init("""{"appv":"2.1","gameObject":"Receiver"}""", init)
        waitUntil { init.calls.isNotEmpty() }
        return init
    }

    companion object {
        /**
         * Kept in the companion so it survives the new instance JUnit makes for each test.
         */
        val init = Answer()
    }
}
