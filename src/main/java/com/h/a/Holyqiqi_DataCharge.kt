/*
 * Holds one purchase result; ChargeTest reads orderSn from it to finish the purchase and expects
 * consumeExt to echo the value given to charge.
 */
package com.h.a

import org.json.JSONObject

/**
 * A purchase result; toString() is its JSON, which Unity receives. orderSn is empty when no purchase was made.
 */
class Holyqiqi_DataCharge(val orderSn: String, val productId: String, val consumeExt: String?, val token: String) {
    override fun toString(): String =
        JSONObject(mapOf("orderSn" to orderSn, "productId" to productId, "consumeExt" to consumeExt, "token" to token)).toString()
}
