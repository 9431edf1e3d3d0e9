// Stand-in for the Unity engine's Android player (the engine): a plain Activity; UnitySendMessage records and logs.
package com.unity3d.player

import android.app.Activity
import android.util.Log

open class UnityPlayerActivity : Activity()

object UnityPlayer {
    val messages = mutableListOf<Triple<String, String, String>>()

    /**
     * The message is only recorded and logged, whereas Unity calls the named method on that
     * GameObject.
     */
    @JvmStatic fun UnitySendMessage(obj: String, method: String, msg: String) {
        messages += Triple(obj, method, msg)
        Log.d("UnityPlayer", "UnitySendMessage $obj.$method($msg)")
    }
}
