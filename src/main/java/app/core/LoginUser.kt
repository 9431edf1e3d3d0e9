/*
 * Adapts a UserSession for login: the open id and the account id are both the session uid, and
 * setCallback asks the session to refresh its token and post to that event.
 */
package app.core

/**
 * A signed-in session and its provider's token (no expiry here).
 */
class LoginUser(private val session: UserSession, private val platformToken: String?) {
    fun getOpenId() = session.getUid()
    fun getAccountId() = session.getUid()
    fun getPlatformToken() = platformToken
    fun getExpireTime(): Long? = null
    fun getExtra() = session.isNewUser()
    fun setCallback(id: Int) = session.refreshToken(id)
}

object UidConverter {
    fun convert(openId: String) = Clock.encode(openId).take(16)
}
