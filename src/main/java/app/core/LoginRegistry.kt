/*
 * Serves the Login, Logout and Link channels by signing in through Firebase Auth, optionally first
 * through Play Games or Facebook to get a credential and token. Each path ends either in login,
 * which builds a session and hands it to LoginHandler to answer, or in fail, which posts a failure
 * code as the result for the same event. Provider steps run as task callbacks, so the answer
 * arrives after the channel function has returned.
 */
package app.core

import com.facebook.login.LoginManager
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.*

/**
 * The account requests: signs in through Firebase Auth; LoginHandler answers.
 */
class LoginRegistry : HandlerRegistry {
    private val auth get() = FirebaseAuth.getInstance()

    override fun getChannels() = listOf<QueuedEventHandler<*, *>>(
        DirectEventHandler(EventType.Login.ordinal, ::onLogin),
        DirectEventHandler(EventType.Logout.ordinal, ::onLogout),
        DirectEventHandler(EventType.Link.ordinal, ::onLink),
    )

    /** type: none, the signed-in user again or a new guest; Unit, the saved login's user. */
    private fun onLogin(event: Int, type: Any?, ctx: EventContext) {
        val user = auth.currentUser
        // A Unit request resumes the saved login. It logs in only when Firebase still has a user,
        // AppSession's account is logged in and the saved id equals UidConverter's form of the
        // uid; anything else fails with LoginFail.
        if (type == Unit) return if (user != null && AppSession.account.isLogin() && SessionStore.getSavedId() == UidConverter.convert(user.uid))
            login(user, null, event) else fail(event, MessageCode.LoginFail)
        // With no type and a user already signed in, that user is logged in again without a new
        // sign-in.
        if (type == null && user != null) return login(user, null, event)
        // A null type with no user falls through to guest, which signs in anonymously; an unknown
        // name fails with LoginNoSupport.
        val t = ProviderType.of(type as String? ?: "guest") ?: return fail(event, MessageCode.LoginNoSupport)
        signIn(t, event) { c, token ->
            (c?.let(auth::signInWithCredential) ?: auth.signInAnonymously()).then(event) { login(it.user, it.additionalUserInfo.isNewUser, event, t, token) }
        }
    }

    private fun onLogout(event: Int, data: Unit, ctx: EventContext) {
        // With a signed-in user, its session clears the local data; otherwise only the saved login
        // is cleared.
        auth.currentUser?.let { session(it, null).clearLocalData() } ?: LocalDataCleaner().clear()
        auth.signOut()
        EventBus.post(event, 1, MessageCode.Success.ordinal)
    }

    /** data: type to shouldSwitch (to the account's other user). */
    private fun onLink(event: Int, data: Pair<String, Boolean>, ctx: EventContext) {
        val t = ProviderType.of(data.first) ?: return fail(event, MessageCode.LinkTypeInValid)
        val user = auth.currentUser
        // Guest can't be linked because every user has it, and linking needs a signed-in user.
        if (t == ProviderType.guest || user == null) return fail(event, MessageCode.LinkSystemNotSupport)
        if (t in ProviderType.linked(user)) return fail(event, MessageCode.LinkAlready)
        signIn(t, event) { c, token ->
            user.linkWithCredential(c!!).addOnCompleteListener { task ->
                val e = task.exception as? FirebaseAuthUserCollisionException
                when {
                    task.isSuccessful -> login(user, false, event, t, token)
                    // The credential belongs to another user: with shouldSwitch the code signs in
                    // as that user instead of failing.
                    e != null && data.second -> auth.signInWithCredential(e.updatedCredential).then(event) { login(it.user, false, event, t, token) }
                    else -> fail(event, if (e != null) MessageCode.LinkAlready else MessageCode.Fail)
                }
            }
        }
    }

    private fun signIn(t: ProviderType, event: Int, done: (AuthCredential?, String?) -> Unit) {
        val a = ActivityHolder.current()!!
        when (t) {
            ProviderType.gp -> PlayGames.getGamesSignInClient(a).requestServerSideAccess(a.packageName, false)
            ProviderType.fb -> LoginManager.getInstance().logIn(a, listOf("public_profile"))
            else -> return done(null, null)
        }.then(event) {
            done(if (t == ProviderType.gp) PlayGamesAuthProvider.getCredential(it) else FacebookAuthProvider.getCredential(it), it)
        }
    }

    // Any unsuccessful task answers the event with LoginFail, whichever step it was.
    private fun <T> Task<T>.then(event: Int, f: (T & Any) -> Unit) = addOnCompleteListener { if (it.isSuccessful) f(it.result) else fail(event, MessageCode.LoginFail) }

    /** isNew null: a resumed session, which LoginHandler takes as a reconnect. */
    private fun login(user: FirebaseUser, isNew: Boolean?, event: Int, t: ProviderType = ProviderType.linked(user).first(), token: String? = null) {
        // isNew null marks the session as a reconnect before LoginHandler sees it.
        AppSession.reconnecting().value = isNew == null
        val s = session(user, isNew)
        LoginHandler(UserManager(s), event).login(LoginUser(s, token), t.name)
    }

    // The flag paired with creationTimestamp is true only when isNew is true, so resumed and
    // returning sessions both carry false.
    private fun session(user: FirebaseUser, isNew: Boolean?) = FirebaseUserSession(user, user.metadata.creationTimestamp to (isNew == true), isNew)

    private fun fail(event: Int, code: MessageCode) = EventBus.post(event, 0, code.ordinal)
}
