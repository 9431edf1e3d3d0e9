/*
 * Implements charging over Play Billing as EventBus channels. Each channel waits for ChargeReady,
 * which is dispatched only when the billing connection reports OK. A charge records its options,
 * looks up the product and launches the billing flow. Every outcome, from purchase listener,
 * failed query or recovery, goes through deliver to the static callback, with code 1 and Success
 * only for a PURCHASED purchase. Product lists answer on their own channel; finish consumes a
 * purchase by order id.
 */
package app.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import com.h.a.Holyqiqi_ChargeOptions
import com.h.a.Holyqiqi_DataCharge
import com.h.a.Holyqiqi_DataChargeProduct

/**
 * The charge channels over Play Billing; they wait until billing is connected. consumeExt travels in
 * the purchase as its obfuscated profile id, and every purchase result reaches [callback].
 */
class ChargeHandler : HandlerRegistry {
    private var pending: Holyqiqi_ChargeOptions? = null
    /**
     * The client is built when the handler is constructed, so an activity must already be current.
     */
    private val client = BillingClient.newBuilder(ActivityHolder.current()!!).setListener(::onPurchases).enablePendingPurchases().build()
        .apply { startConnection { if (it.responseCode == OK) EventBus.dispatch(intArrayOf(EventType.ChargeReady.ordinal)) } }

    companion object {
        /**
         * Shared by all instances; while it is null, deliver drops results.
         */
        @Volatile var callback: ((Int, String, Holyqiqi_DataCharge?) -> Unit)? = null
    }

    override fun getChannels(): List<QueuedEventHandler<*, *>> =
        listOf(channel(EventType.Charge, ::charge), channel(EventType.ChargeProducts, ::products),
            channel(EventType.ChargeFinish, ::finish), channel(EventType.ChargeRecovery, ::recovery))

    private fun <T> channel(e: EventType, f: (Int, T, EventContext) -> Unit) =
        WaitingEventHandler(e.ordinal, f).waitFor(intArrayOf(EventType.ChargeReady.ordinal))

    /**
     * pending is set before any check, so deliver's fallback data names this request even when it
     * fails early.
     */
    private fun charge(event: Int, o: Holyqiqi_ChargeOptions, ctx: EventContext) {
        pending = o
        if (o.productId.isEmpty()) return deliver(0, MessageCode.ChargeParamsError, null)
        // A failed lookup goes through onPurchases with no purchases, giving a fail or cancel
        // code; an empty result gives ChargeProductError. consumeExt is attached to the billing
        // flow, and a non-OK launch also goes through onPurchases.
        client.queryProductDetailsAsync(listOf(o.productId)) { r, list ->
            when {
                r.responseCode != OK -> onPurchases(r, null)
                list.isEmpty() -> deliver(0, MessageCode.ChargeProductError, null)
                else -> client.launchBillingFlow(ActivityHolder.current()!!, list[0], o.consumeExt).let { if (it.responseCode != OK) onPurchases(it, null) }
            }
        }
    }

    private fun onPurchases(r: BillingResult, purchases: List<Purchase>?) {
        if (r.responseCode == OK && purchases != null) {
            // Each purchase is delivered on its own; one not in the PURCHASED state is reported
            // with code 0 as ChargeTransactionPending.
            for (p in purchases) if (p.purchaseState == PURCHASED) deliver(1, MessageCode.Success, p) else deliver(0, MessageCode.ChargeTransactionPending, p)
        } else deliver(0, if (r.responseCode == USER_CANCELED) MessageCode.ChargeTransactionCancel else MessageCode.ChargeTransactionFail, null)
    }

    /**
     * A failed query answers code 0 with ChargeProductFail; otherwise code 1 with one product
     * entry per detail returned.
     */
    private fun products(event: Int, ids: List<String>, ctx: EventContext) = client.queryProductDetailsAsync(ids) { r, list ->
        if (r.responseCode != OK) return@queryProductDetailsAsync EventBus.post(event, 0, MessageCode.ChargeProductFail.ordinal)
        EventBus.post(event, 1, MessageCode.Success.ordinal,
            list.map { Holyqiqi_DataChargeProduct(it.productId, it.title, it.description, it.formattedPrice, it.priceCurrencyCode) })
    }

    /** Consumes the purchase of orderSn, so that recovery no longer finds it. */
    private fun finish(event: Int, orderSn: String, ctx: EventContext) = client.queryPurchasesAsync { _, list ->
        list.find { it.orderId == orderSn }?.let { client.consumeAsync(it.purchaseToken) }
    }

    /**
     * Every PURCHASED purchase still on the account is delivered with code 1, so one not yet
     * consumed by finish is delivered again on every recovery.
     */
    private fun recovery(event: Int, data: Unit, ctx: EventContext) = client.queryPurchasesAsync { _, list ->
        for (p in list) if (p.purchaseState == PURCHASED) deliver(1, MessageCode.Success, p)
    }

    /** Without a purchase, the data names the pending request's product and consumeExt. */
    private fun deliver(code: Int, msg: MessageCode, p: Purchase?) {
        // With no purchase and no pending request, data is null.
        val data = if (p != null) Holyqiqi_DataCharge(p.orderId, p.productId, p.obfuscatedProfileId, p.purchaseToken)
        else pending?.let { Holyqiqi_DataCharge("", it.productId, it.consumeExt, "") }
        // The message text comes from ErrorReporter.formatMessage for the code's ordinal.
        callback?.invoke(code, ErrorReporter.formatMessage(msg.ordinal), data)
    }
}
