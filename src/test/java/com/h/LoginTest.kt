/*
 * Runs login, custom login, token reconnect, linking and logout through the plugin, checking each
 * answer's code and login JSON. Every test starts logged out with a new LoginManager account, and
 * call idles the looper once so that posted work has answered.
 */
package com.h

import android.net.Uri
import app.core.AppSession
import app.core.AutoStartAction
import app.core.LoginRequest
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.SdkServer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LoginTest : SdkTestBase() {
    /**
     * Keeps only the last answer; code -1 means no answer has arrived yet.
     */
    private class Cb : Holyqiqi_UnityCallback {
        var code = -1
        var data: String? = null
        override fun onFinish(code: Int, msg: String, data: String?) {
            this.code = code
            this.data = data
        }
        fun json() = JSONObject(data!!)
    }

    private fun call(f: (Cb) -> Unit) = Cb().also { f(it); idle() }

    /**
     * With no type this is the default login, which the tests see answer as guest; with a type it
     * goes to customLogin.
     */
    private fun login(type: String? = null) = call { if (type == null) Holyqiqi_UnityPlugin.login(it, null) else Holyqiqi_UnityPlugin.customLogin(type, it, null) }

    @Before
    fun setUp() {
        start()
        call { Holyqiqi_UnityPlugin.logout(it) }
        // A random account each time, so an fb login never meets one that an earlier test has
        // linked.
        LoginManager.getInstance().account = UUID.randomUUID().toString()
    }

    @Test
    fun loginThenLogout() {
        val r = login()
        assertEquals(1, r.code)
        assertEquals("guest", r.json().getString("type"))
        assertTrue(r.json().getBoolean("isNew"))
        assertTrue(AppSession.account.isLogin())
        val out = call { Holyqiqi_UnityPlugin.logout(it) }
        assertEquals(1 to "", out.code to out.data)
        assertFalse(AppSession.account.isLogin())
    }

    @Test
    fun customLoginByTypeAndUnknownType() {
        val r = login("gp")
        assertEquals("gp", r.json().getString("type"))
        assertEquals("[\"gp\"]", Holyqiqi_UnityPlugin.getLinkedList())
        // An unknown type answers 0 with no data; LoginRequest.parse drops such a type and trims
        // spaces from the rest.
        val bad = login("xx")
        assertEquals(0, bad.code)
        assertNull(bad.data)
        assertEquals(listOf("gp", "fb"), LoginRequest.parse("gp, fb,xx"))
    }

    @Test
    fun customLoginTokenNeedsTheSavedLogin() {
        // Before any login there is no saved login, so the token login fails.
        assertEquals(0, call { Holyqiqi_UnityPlugin.customLoginToken(it, null) }.code)
        val id = login().json().getString("id")
        val again = call { Holyqiqi_UnityPlugin.customLoginToken(it, null) }
        assertEquals(1, again.code)
        assertEquals(id, again.json().getString("id"))
    }

    @Test
    fun linkAndSwitch() {
        val gpUser = login("gp").json().getString("id")
        call { Holyqiqi_UnityPlugin.logout(it) }
        val guest = login().json().getString("id")
        val linked = call { Holyqiqi_UnityPlugin.link("fb", false, it) }
        // Linking fb without switching keeps the guest's id and makes fb its only linked type.
        assertEquals(guest, linked.json().getString("id"))
        assertEquals("[\"fb\"]", Holyqiqi_UnityPlugin.getLinkedList())
        // With switching on, fb (already linked), guest and xx all fail.
        for (t in listOf("fb", "guest", "xx")) assertEquals(0, call { Holyqiqi_UnityPlugin.link(t, true, it) }.code)
        // The device's gp account belongs to gpUser: no link, unless switching to that user.
        assertEquals(0, call { Holyqiqi_UnityPlugin.link("gp", false, it) }.code)
        val switched = call { Holyqiqi_UnityPlugin.link("gp", true, it) }
        // Switching signs in as the user who owns the gp account.
        assertEquals(gpUser, switched.json().getString("id"))
    }

    @Test
    fun reconnectWithoutAvatarWaitsForTheToken() {
        login()
        // A reconnect is answered at once only with an avatar; without, after the ID token arrives.
        var r = Cb()
        Holyqiqi_UnityPlugin.customLoginToken(r, null)
        // Still unanswered before the looper runs.
        assertEquals(-1, r.code)
        idle()
        assertEquals(1, r.code)
        FirebaseAuth.getInstance().currentUser!!.photoUrl = Uri.parse("https://a/b.png")
        r = Cb()
        Holyqiqi_UnityPlugin.customLoginToken(r, null)
        assertEquals("https://a/b.png", r.json().getString("avatar"))
    }

    @Test
    fun displayNameIsTheTypeOnlyWhenMissing() {
        assertEquals("guest", login().json().getString("name"))
        // Kept from the first login, whatever the later type.
        assertEquals("guest", call { Holyqiqi_UnityPlugin.link("fb", false, it) }.json().getString("name"))
        call { Holyqiqi_UnityPlugin.logout(it) }
        // A user with a display name of its own, set below, keeps that name at login.
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        FirebaseAuth.getInstance().currentUser!!.displayName = "Ann"
        assertEquals("Ann", login().json().getString("name"))
    }

    @Test
    fun autoStartInitsWithTheSavedKeyThenLogsIn() {
        login()
        val logins = { SdkServer.received.count { it.first == "/flowsdk/login" } }
        val before = logins()
        AutoStartAction.instance()
        // AutoStartAction starts the SDK again with the saved key and sends one more login
        // request.
        waitUntil { logins() > before }
    }
}
