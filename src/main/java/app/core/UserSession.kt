/*
 * Abstracts the signed-in account for login code: its uid, profile fields, registration time with
 * a new-user flag, and clearing of local data.
 */
package app.core

/**
 * A signed-in account; refreshToken and unlinkProvider post their results to event.
 */
interface UserSession {
    fun getUid(): String
    fun clearLocalData()
    fun getRegTime(): Pair<Long, Boolean>
    fun getPhotoUrl(): String
    fun getDisplayName(): String
    fun refreshToken(event: Int)
    fun isNewUser(): Boolean?
    fun unlinkProvider(type: ProviderType, event: Int)
}
