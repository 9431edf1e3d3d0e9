// Stand-in for Firebase Remote Config (not downloadable here): setDefaultsAsync replaces the values getString returns, at once.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.mainLooperTask

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long, val fetchTimeoutInSeconds: Long) {
    class Builder {
        private var interval = 43200L; private var timeout = 60L
        fun setMinimumFetchIntervalInSeconds(s: Long) = apply { interval = s }
        fun setFetchTimeoutInSeconds(s: Long) = apply { timeout = s }
        fun build() = FirebaseRemoteConfigSettings(interval, timeout)
    }
}

class FirebaseRemoteConfig private constructor() {
    private var values = mapOf<String, String>()
    private var changed = false

    /**
     * The settings are ignored in this stub, unlike Firebase, which applies them to later fetches.
     */
    fun setConfigSettingsAsync(s: FirebaseRemoteConfigSettings): Task<Void?> = mainLooperTask { null }
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        values = defaults.mapValues { it.value.toString() }; changed = true
        return mainLooperTask { null }
    }
    // true when values were set since the last activation
    fun fetchAndActivate() = mainLooperTask { changed.also { changed = false } }
    fun getString(key: String) = values[key] ?: ""
    companion object { private val i = FirebaseRemoteConfig(); @JvmStatic fun getInstance() = i }
}
