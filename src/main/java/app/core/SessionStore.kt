/*
 * Reads and writes the saved login, the init options and the game object name as LocalStorage
 * keys. A missing key reads as an empty string, and a null write removes the key, so clear removes
 * both login keys.
 */
package app.core

/**
 * The saved account (id, token), the last init's options (the key) and the Unity game object's
 * name, kept in LocalStorage.
 */
object SessionStore {
    private fun read(key: String): String = LocalStorage.instance.get(key) ?: ""

    fun getSavedId(): String = read("saved_id")
    fun getSavedKey(): String = read("saved_key")
    fun getSavedToken(): String = read("saved_token")
    fun gameObjectName(): String = read("game_object")

    fun setSavedKey(json: String?) = LocalStorage.instance.put("saved_key", json)
    fun setGameObjectName(name: String?) = LocalStorage.instance.put("game_object", name)

    fun saveLogin(id: String?, token: String?) {
        LocalStorage.instance.put("saved_id", id)
        LocalStorage.instance.put("saved_token", token)
    }

    fun clear() = saveLogin(null, null)
}
