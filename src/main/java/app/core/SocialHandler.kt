/*
 * Serves the invite channels and listens for AppsFlyer conversion data. invite builds an AppsFlyer
 * invite link carrying the current uid and ext, tracks it, opens the share sheet and answers
 * success. from answers with the stored conversion, count queries the server off the main thread
 * and answers on it, and reward only tracks. A conversion naming an inviter is reported to the
 * server once, guarded by a stored key.
 */
package app.core

import android.content.Intent
import com.appsflyer.share.LinkGenerator
import com.appsflyer.share.ShareInviteHelper

/**
 * Invites: links made by AppsFlyer and offered through the share sheet; accepted invites are counted
 * and rewarded by the SDK's server.
 */
class SocialHandler : HandlerRegistry {
    override fun getChannels(): List<QueuedEventHandler<*, *>> = listOf(
        DirectEventHandler(EventType.SocialInvite.ordinal, ::invite),
        DirectEventHandler(EventType.SocialFrom.ordinal, ::from),
        DirectEventHandler(EventType.SocialInviteCount.ordinal, ::count),
        DirectEventHandler(EventType.SocialInviteReward.ordinal, ::reward),
    )

    override fun getHandlers(): List<EventHandler<*>> = listOf(EventHandler(::onConversion).subscribe(EventType.AFConversion.ordinal))

    /**
     * data: the channel (type), campaign (name) and ext of the invite.
     */
    private fun invite(event: Int, data: Triple<String, String?, String?>, ctx: EventContext) {
        val (type, name, ext) = data
        // An empty channel is a parameter error, while name and ext may be null.
        if (type.isEmpty()) return EventBus.post(event, 0, MessageCode.AppParamsError.ordinal)
        val activity = ActivityHolder.current()!!
        ShareInviteHelper.generateInviteUrl(activity).setChannel(type).setCampaign(name)
            .addParameter("af_sub1", AppSession.user().getUid()).addParameter("af_sub2", ext)
            .generateLink(activity, object : LinkGenerator.ResponseListener {
                override fun onResponse(link: String) {
                    AppSession.tracker.track("/social/invite", mapOf("channel" to type, "campaign" to name, "ext" to ext, "link" to link))
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                    activity.startActivity(Intent.createChooser(send, null))
                    // Success is posted once the chooser is started, not once anything is shared.
                    EventBus.post(event, 1, MessageCode.Success.ordinal)
                }

                override fun onResponseError(error: String) = EventBus.post(event, 0, MessageCode.Fail.ordinal)
            })
    }

    private fun from(event: Int, data: Any?, ctx: EventContext) {
        // Conversion data whose hasData is false counts as none and answers Fail.
        val conversion = AppSession.getAfConversion().value?.takeIf { it.hasData }
        if (conversion == null) EventBus.post(event, 0, MessageCode.Fail.ordinal)
        else EventBus.post(event, 1, MessageCode.Success.ordinal, conversion)
    }

    /**
     * data: the campaign, or null for all invites; the answer's data is the count.
     */
    private fun count(event: Int, data: String?, ctx: EventContext) = MainThreadDispatcher.runAsync {
        // A network or JSON error, or a missing count, lands in the failed result.
        val count = runCatching { AppSession.tracker.request("/social/count", mapOf("campaign" to data)).getInt("count") }
        // The result is posted back on the main thread.
        MainThreadDispatcher.post {
            if (count.isSuccess) EventBus.post(event, 1, MessageCode.Success.ordinal, count.getOrNull())
            else EventBus.post(event, 0, MessageCode.Fail.ordinal)
        }
    }

    /**
     * Tracks only; no result is posted for this event.
     */
    private fun reward(event: Int, data: Any?, ctx: EventContext) = AppSession.tracker.track("/social/reward", emptyMap())

    /**
     * An install whose conversion data names an inviter (sub1) tells the server once.
     */
    private fun onConversion(event: Int, data: AfConversionData, ctx: EventContext) {
        val inviter = data.getSub1() ?: return
        // The key is stored before tracking, so any later conversion, even one naming another
        // inviter, sends nothing.
        if (LocalStorage.instance.get(AcceptedKey) != null) return
        LocalStorage.instance.put(AcceptedKey, inviter)
        AppSession.tracker.track("/social/accept", mapOf("inviter" to inviter, "campaign" to data.getCampaign()))
    }

    private companion object {
        val AcceptedKey = EncodedValue("social_inviter")
    }
}
