// Stand-in for AppsFlyer's invite links (attribution service): builds the link from its parameters on the app's link domain.
package com.appsflyer.share

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

object ShareInviteHelper {
    @JvmStatic fun generateInviteUrl(context: Context) = LinkGenerator(context.packageName)
}

class LinkGenerator(private val domain: String) {
    private val params = linkedMapOf("pid" to "af_app_invites")

    fun setChannel(channel: String) = apply { params["af_channel"] = channel }
    fun setCampaign(campaign: String?) = addParameter("c", campaign)
    fun addParameter(key: String, value: String?) = apply { if (value != null) params[key] = value }
    fun generateLink(context: Context, listener: ResponseListener) {
        val uri = Uri.Builder().scheme("https").authority("$domain.onelink.me").path("invite")
        params.forEach { (k, v) -> uri.appendQueryParameter(k, v) }
        // This stub makes no network request and never calls onResponseError, whereas AppsFlyer's
        // generateLink can report failures there.
        Handler(Looper.getMainLooper()).post { listener.onResponse(uri.build().toString()) }
    }

    interface ResponseListener {
        fun onResponse(link: String)
        fun onResponseError(error: String)
    }
}
