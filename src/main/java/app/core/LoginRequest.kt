/*
 * Answers a pending login when its token arrives and ignores calls for a uid that is no longer
 * current. parse trims a comma list and drops names that aren't provider types: "gp, x" gives
 * [gp].
 */
package app.core

/**
 * Answers a login that waited for the session's fresh ID token (info), while uid is still logged in.
 */
class LoginRequest(private val manager: UserManager, private val event: Int) {
    fun process(uid: String, info: String?, pendingMerge: Boolean) {
        if (!pendingMerge || AppSession.user().getUid() != uid) return
        if (info == null) EventBus.post(event, 0, MessageCode.LoginFail.ordinal) else manager.notifyLogin(event)
    }

    companion object {
        fun parse(types: String) = types.split(',').map(String::trim).filter { ProviderType.of(it) != null }
    }
}
