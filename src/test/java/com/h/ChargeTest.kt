/*
 * Checks charge, product listing and recovery against the billing stub, where only gem1 exists and
 * a purchase is cancelled unless testPay marked it paid. Every charge answer goes to the one
 * callback registered with chargeSetCallback, so the charge helper waits for a new entry there and
 * parses its data.
 */
package com.h

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChargeTest : SdkTestBase() {
    private val charged = Answer()

    @Before
    fun setUp() {
        start()
        Holyqiqi_UnityPlugin.chargeSetCallback(charged)
        BillingClient.testAddProduct(ProductDetails("gem1", "Gems", "10 gems", "$0.99", "USD"))
    }

    /**
     * Returns the code, message and parsed data of the first answer added after this call; that
     * data must be JSON text.
     */
    private fun charge(productId: String?, ext: String?): Triple<Int, String, JSONObject> {
        val n = charged.calls.size
        Holyqiqi_UnityPlugin.charge(productId, ext)
        waitUntil { charged.calls.size > n }
        return charged.calls.last().let { Triple(it.first, it.second, JSONObject(it.third!!)) }
    }

    @Test
    fun unpaidChargesAnswerWhyAndCarryConsumeExt() {
        assertEquals(0 to "res_text_params_error", charge(null, "a").run { first to second })
        assertEquals(0 to "res_text_charge_product_error", charge("nope", "b").run { first to second })
        val (code, msg, data) = charge("gem1", "c")
        assertEquals(listOf(0, "res_text_charge_transaction_cancel", "gem1", "c", ""),
            listOf(code, msg, data.getString("productId"), data.getString("consumeExt"), data.getString("orderSn")))
    }

    @Test
    fun productsListOnlyKnownIdsAndIgnoreMalformedArray() {
        val answer = Answer()
        Holyqiqi_UnityPlugin.chargeProducts("not an array", answer)
        Holyqiqi_UnityPlugin.chargeProducts("""["nope","gem1"]""", answer)
        waitUntil { answer.calls.isNotEmpty() }
        // Idling once more lets any late answer to the malformed call arrive before single()
        // checks that there is just one.
        idle()
        val (code, _, data) = answer.calls.single()
        val products = JSONArray(data)
        assertEquals(listOf(1, 1, "gem1", "$0.99"),
            listOf(code, products.length(), products.getJSONObject(0).getString("productId"), products.getJSONObject(0).getString("price")))
    }

    @Test
    fun paidPurchaseIsRecoveredUntilFinished() {
        BillingClient.testPay("gem1")
        val (code, _, paid) = charge("gem1", "order-7")
        assertEquals(listOf(1, "order-7"), listOf(code, paid.getString("consumeExt")))

        // The paid purchase was never finished, so recovery sends it again with the same JSON.
        Holyqiqi_UnityPlugin.chargeRecovery()
        waitUntil { charged.calls.size == 2 }
        assertEquals(Triple(1, "res_text_success", paid.toString()), charged.calls[1])

        Holyqiqi_UnityPlugin.chargeFinish(paid.getString("orderSn"))
        idle()
        // After chargeFinish has consumed it, recovery finds nothing and sends no answer, and a
        // new unpaid charge fails.
        Holyqiqi_UnityPlugin.chargeRecovery()
        idle()
        assertEquals(2, charged.calls.size)
        assertEquals(0, charge("gem1", "again").first)
    }
}
