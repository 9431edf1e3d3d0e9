/*
 * Holds a login result and serialises it for Unity; isNew becomes a JSON boolean, regTime a
 * number, and the other fields strings.
 */
package com.h.a

import org.json.JSONObject

/**
 * The login result; toString() is its JSON, which Unity receives.
 */
class Holyqiqi_DataLogin(val id: String, val token: String, val name: String, val avatar: String, val type: String, val isNew: Boolean, val regTime: Long) {
    override fun toString(): String = JSONObject(mapOf("id" to id, "token" to token, "name" to name, "avatar" to avatar, "type" to type,
        "isNew" to isNew, "regTime" to regTime)).toString()
}
