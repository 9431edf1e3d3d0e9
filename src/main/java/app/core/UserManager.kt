/*
 * Keeps profiles as JSON in LocalStorage under profile_ plus the account id, filling a missing
 * name or avatar from the session. recordLogin stores the provider type and name and sends a login
 * event. notifyLogin saves the uid and token and posts the login result, whose type and name stay
 * empty without a prior recordLogin.
 */
package app.core

import com.h.a.Holyqiqi_DataLogin
import org.json.JSONObject

/**
 * The accounts' profiles (in LocalStorage) and the login that is answered.
 */
class UserManager(private val session: UserSession) {
    private var type = ""
    private var name = ""

    /**
     * Joins uid, app key and the current time with colons before encoding, so the token depends on
     * when it is made.
     */
    fun createToken(uid: String) = Clock.encode("$uid:${AppSession.appInfo().appKey}:${Clock.now()}")

    /** The stored profile; a missing name or avatar comes from the session. */
    fun getProfile(accountId: String) = UserProfile(accountId, LocalStorage.instance.get("profile_$accountId") ?: "{}").apply {
        // putOpt skips null, so an empty session name leaves the key absent.
        if (!has("name")) putOpt("name", session.getDisplayName().ifEmpty { null })
        if (!has("avatar")) putOpt("avatar", session.getPhotoUrl().ifEmpty { null })
    }

    fun saveProfile(p: UserProfile) = LocalStorage.instance.put("profile_${p.id}", p.toString())

    fun recordLogin(type: String, name: String, isNew: Boolean?) {
        this.type = type
        this.name = name
        AppSession.tracker.send("login", mapOf("type" to type, "name" to name, "new" to isNew))
    }

    fun notifyLogin(event: Int) {
        val u = AppSession.user()
        SessionStore.saveLogin(u.getUid(), u.getToken())
        EventBus.post(event, 1, MessageCode.Success.ordinal, Holyqiqi_DataLogin(u.getUserId(), u.getToken() ?: "", name,
            u.getAvatar() ?: "", type, session.isNewUser() == true, session.getRegTime().first))
    }
}

class UserProfile(val id: String, json: String) : JSONObject(json) {
    fun getDisplayName(): String? = optString("name").ifEmpty { null }
    fun setDisplayName(v: String) = put("name", v)
    fun getAvatar(): String? = optString("avatar").ifEmpty { null }
    fun getGender() = opt("gender") as Int?
    fun getLevel() = opt("level") as Int?
}
