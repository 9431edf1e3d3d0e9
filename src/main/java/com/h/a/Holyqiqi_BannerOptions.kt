/*
 * Turns the banner list Unity sends into options in array order; a missing unionId or pname
 * becomes an empty string through optString.
 */
package com.h.a

import org.json.JSONArray

/** A banner point: its union id (empty: the app's) and its place name, the key bannerAdShow names. */
class Holyqiqi_BannerOptions(val unionId: String, val pname: String) {
    companion object {
        /** Null when json is not an array of objects. */
        fun parse(json: String): List<Holyqiqi_BannerOptions>? = runCatching {
            JSONArray(json).run { List(length()) { getJSONObject(it).run { Holyqiqi_BannerOptions(optString("unionId"), optString("pname")) } } }
        }.getOrNull()
    }
}
