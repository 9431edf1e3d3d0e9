// Stand-in for Facebook Login (not served by the reachable registries): the device's account id is the token, in a Task after a main-looper post.
package com.facebook.login

import android.app.Activity
import com.google.android.gms.tasks.mainLooperTask
import java.util.UUID

class LoginManager private constructor() {
    var account = UUID.randomUUID().toString()

    /**
     * Facebook's logIn returns nothing and reports through callbacks, while this stub returns a
     * Task.
     */
    fun logIn(activity: Activity, permissions: Collection<String>) = mainLooperTask { account }

    companion object {
        private val instance = LoginManager()
        fun getInstance() = instance
    }
}
