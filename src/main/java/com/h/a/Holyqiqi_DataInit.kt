/*
 * Holds the init result and serialises its nine fields into the object Unity reads after init,
 * with time as a JSON number and ready and privacyRestricted as booleans.
 */
package com.h.a

import org.json.JSONObject

/**
 * The init result; toString() is its JSON, which Unity receives.
 */
class Holyqiqi_DataInit(
    val platform: String, val appKey: String, val appv: String, val key: String, val token: String,
    val loginTypes: String, val time: Long, val ready: Boolean, val privacyRestricted: Boolean,
) {
    override fun toString(): String = JSONObject(mapOf("platform" to platform, "appKey" to appKey, "appv" to appv, "key" to key,
        "token" to token, "loginTypes" to loginTypes, "time" to time, "ready" to ready, "privacyRestricted" to privacyRestricted)).toString()
}
