// Stand-in for the SDK server's social paths: counts and rewards accepted invites from the bodies SdkServer received.
package server

import org.json.JSONObject

private val rewarded = mutableMapOf<String, Int>()

private fun bodies(path: String) = SdkServer.received.filter { it.first == path }.map { it.second }

/**
 * Installs that accepted an invite the inviter made (same campaign), in the given campaign when there is one.
 */
private fun accepted(uid: String, campaign: String?) = bodies("/social/accept").count { a ->
    a.optString("inviter") == uid && (campaign == null || a.opt("campaign") == campaign) &&
        bodies("/social/invite").any { it.optString("uid") == uid && it.opt("campaign") == a.opt("campaign") }
}

internal fun inviteCount(body: JSONObject): JSONObject =
    JSONObject().put("code", 1).put("count", accepted(body.optString("uid"), body.opt("campaign") as? String))

/**
 * Grants the accepted invites not rewarded before; count is how many.
 */
internal fun inviteReward(body: JSONObject): JSONObject = synchronized(rewarded) {
    val uid = body.optString("uid")
    val all = accepted(uid, null)
    JSONObject().put("code", 1).put("count", all - (rewarded.put(uid, all) ?: 0))
}
