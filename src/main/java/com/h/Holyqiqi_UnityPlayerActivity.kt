/*
 * Forwards the Unity activity's lifecycle to the SDK. Each override runs the superclass first,
 * then posts a matching EventType with the activity or the result as data.
 */
package com.h

import android.content.Intent
import android.os.Bundle
import app.core.AppSession
import app.core.EventBus
import app.core.EventType
import app.core.OnActivityResultData
import app.core.SdkFlowHandler
import com.unity3d.player.UnityPlayerActivity

/**
 * The launcher activity: registers the SDK's handlers once, then posts the lifecycle to EventBus.
 */
open class Holyqiqi_UnityPlayerActivity : UnityPlayerActivity() {
    companion object {
        /**
         * Lazy, so the handler is registered once per process however many times the activity is
         * created.
         */
        private val registered by lazy { EventBus.register(SdkFlowHandler()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the OnCreate post because plain posts reach only handlers that are already
        // registered.
        registered
        EventBus.post(EventType.OnCreate.ordinal, this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.post(EventType.OnResume.ordinal, this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.post(EventType.OnStop.ordinal, this)
        AppSession.isBackground.value = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.post(EventType.OnActivityResult.ordinal, OnActivityResultData(requestCode, resultCode, data))
    }
}
