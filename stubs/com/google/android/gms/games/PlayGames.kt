// Stand-in for Play Games sign-in (not served by the reachable registries): the device's player id is the auth code, after a main-looper post.
package com.google.android.gms.games

import android.app.Activity
import com.google.android.gms.tasks.mainLooperTask
import java.util.UUID

object PlayGames {
    var player = UUID.randomUUID().toString()
    fun getGamesSignInClient(activity: Activity) = this
    /**
     * The same code comes back on every call here, whereas Play Games issues one-time auth codes.
     */
    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean) = mainLooperTask { player }
}
