/*
 * Keeps the init options JSON exactly as given and exposes the three values read from it through
 * plain getters.
 */
package com.h.a

import org.json.JSONObject

/**
 * Init options, from the JSON that Unity passes; json is kept as given.
 */
class Holyqiqi_InitOptions(val json: String, private val appv: String, private val useRegion: Boolean, private val gameObject: String) {
    fun getAppv(): String = appv
    fun getUseRegion(): Boolean = useRegion
    fun getGameObject(): String = gameObject

    companion object {
        /**
         * Text that is not a JSON object throws JSONException; absent keys fall back to empty
         * strings and false.
         */
        fun parse(json: String): Holyqiqi_InitOptions = JSONObject(json).run {
            Holyqiqi_InitOptions(json, optString("appv"), optBoolean("useRegion"), optString("gameObject"))
        }
    }
}
