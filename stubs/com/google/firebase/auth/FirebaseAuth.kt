// Stand-in for Firebase Auth (not served by the reachable registries): users and linked accounts in memory; results after a main-looper post.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.mainLooperTask
import java.util.UUID

class AuthCredential internal constructor(internal val provider: String, internal val account: String)
object PlayGamesAuthProvider { fun getCredential(code: String) = AuthCredential("playgames.google.com", code) }
object FacebookAuthProvider { fun getCredential(token: String) = AuthCredential("facebook.com", token) }
class UserInfo(val providerId: String)
class GetTokenResult(val token: String?)
class AdditionalUserInfo(val isNewUser: Boolean)
class AuthResult(val user: FirebaseUser, val additionalUserInfo: AdditionalUserInfo)
class FirebaseUserMetadata(val creationTimestamp: Long)
class FirebaseAuthUserCollisionException(val updatedCredential: AuthCredential) : Exception()

class FirebaseUser internal constructor() {
    val uid = UUID.randomUUID().toString()
    var displayName: String? = null
    var photoUrl: Uri? = null
    val metadata = FirebaseUserMetadata(System.currentTimeMillis())
    internal val links = mutableMapOf<String, String>()
    val providerData get() = (links.keys + "firebase").map(::UserInfo)

    /**
     * The token is not a JWT here, unlike Firebase ID tokens.
     */
    fun getIdToken(forceRefresh: Boolean) = mainLooperTask { GetTokenResult("$uid.${System.nanoTime()}") }

    fun linkWithCredential(c: AuthCredential) = mainLooperTask {
        if (FirebaseAuth.getInstance().owner(c) != null) throw FirebaseAuthUserCollisionException(c)
        links[c.provider] = c.account
        AuthResult(this, AdditionalUserInfo(false))
    }

    fun unlink(provider: String) = mainLooperTask { checkNotNull(links.remove(provider)) }
}

class FirebaseAuth private constructor() {
    /**
     * Users are kept only in memory, whereas Firebase restores the signed-in user after a restart.
     */
    private val users = mutableListOf<FirebaseUser>()
    var currentUser: FirebaseUser? = null
        private set

    internal fun owner(c: AuthCredential) = users.find { it.links[c.provider] == c.account }

    /**
     * This always creates a new user, whereas Firebase returns the current user when an anonymous
     * user is already signed in.
     */
    fun signInAnonymously() = mainLooperTask { signIn(null) }

    /** Signs in the user linked to the credential's account, else a new one. */
    fun signInWithCredential(c: AuthCredential) = mainLooperTask { signIn(c) }

    fun signOut() = run { currentUser = null }

    private fun signIn(c: AuthCredential?): AuthResult {
        val old = c?.let(::owner)
        currentUser = old ?: FirebaseUser().also { u -> c?.let { u.links[it.provider] = it.account }; users += u }
        return AuthResult(currentUser!!, AdditionalUserInfo(old == null))
    }

    companion object {
        private val instance = FirebaseAuth()
        fun getInstance() = instance
    }
}
