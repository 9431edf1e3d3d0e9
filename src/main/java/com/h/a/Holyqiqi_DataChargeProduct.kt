/*
 * Describes one store product and encodes it either alone or, through encode, as the JSON array of
 * products sent back to Unity.
 */
package com.h.a

import org.json.JSONArray
import org.json.JSONObject

/**
 * A store product; toString() is its JSON.
 */
class Holyqiqi_DataChargeProduct(val productId: String, val title: String, val description: String, val price: String, val currency: String) {
    /**
     * Shared by both forms so that a product serialises the same way alone and inside a list.
     */
    private fun json() = JSONObject(mapOf("productId" to productId, "title" to title, "description" to description, "price" to price, "currency" to currency))

    override fun toString(): String = json().toString()

    companion object {
        fun encode(list: List<Holyqiqi_DataChargeProduct>): String = JSONArray(list.map { it.json() }).toString()
    }
}
