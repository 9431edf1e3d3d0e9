// Stand-in for Firebase Analytics (not downloadable here): records what it is given.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.mainLooperTask
import java.util.UUID

class FirebaseAnalytics private constructor() {
    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String>()
    var userId: String? = null; private set
    /**
     * The id is new in each process here, whereas Firebase keeps the app instance id across
     * launches until it is reset.
     */
    private val instanceId = UUID.randomUUID().toString()
    val appInstanceId get() = mainLooperTask { instanceId }

    fun setUserId(id: String?) { userId = id }
    fun setUserProperty(name: String, value: String?) { if (value == null) userProperties -= name else userProperties[name] = value }
    fun logEvent(name: String, params: Bundle?) { events += name to params?.let(::Bundle) }
    companion object { private val i = FirebaseAnalytics(); @JvmStatic fun getInstance(context: Context) = i }
}
