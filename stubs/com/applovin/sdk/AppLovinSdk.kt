// Stand-in for the AppLovin SDK (ad service): init completes after a main-looper post; consent in memory.
package com.applovin.sdk

import android.content.Context
import com.google.android.gms.tasks.postMain

class AppLovinSdkSettings(context: Context?)

class AppLovinSdkConfiguration internal constructor()

class AppLovinSdk private constructor(val sdkKey: String) {
    fun interface SdkInitializationListener { fun onSdkInitialized(config: AppLovinSdkConfiguration) }

    companion object {
        /**
         * A new instance comes back on every call in this stub, whereas AppLovin's getInstance
         * returns a shared one.
         */
        @JvmStatic fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context?) = AppLovinSdk(sdkKey)
        @JvmStatic fun initializeSdk(context: Context?, listener: SdkInitializationListener) = postMain { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }
}

object AppLovinPrivacySettings {
    private var consent = false
    @JvmStatic fun setHasUserConsent(hasUserConsent: Boolean, context: Context?) { consent = hasUserConsent }
    @JvmStatic fun hasUserConsent(context: Context?) = consent
}
