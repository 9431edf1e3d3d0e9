/*
 * Holds AppsFlyer conversion fields under AppsFlyer's own key names. toString gives a JSON object
 * of only the fields set, in the order they were first set, for example
 * {"media_source":"x","campaign":"y"}.
 */
package app.core

import org.json.JSONObject

/**
 * AppsFlyer's conversion data; hasData is false when AppsFlyer gave none.
 */
class AfConversionData(val hasData: Boolean) {
    private val values = linkedMapOf<String, String>()

    fun setMediaSource(v: String) { values["media_source"] = v }
    fun setCampaign(v: String) { values["campaign"] = v }
    fun setSub1(v: String) { values["af_sub1"] = v }
    fun setSub2(v: String) { values["af_sub2"] = v }
    fun getMediaSource(): String? = values["media_source"]
    fun getCampaign(): String? = values["campaign"]
    fun getSub1(): String? = values["af_sub1"]
    fun getSub2(): String? = values["af_sub2"]

    override fun toString(): String = JSONObject(values as Map<*, *>).toString()
}
