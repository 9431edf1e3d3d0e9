/*
 * Holds the activity last passed to set for code that needs one; current() stays null until set
 * runs.
 */
package app.core

import android.app.Activity

object ActivityHolder {
    @Volatile var currentActivity: Activity? = null
        private set

    fun set(activity: Activity) {
        currentActivity = activity
    }

    fun current(): Activity? = currentActivity

    /**
     * The advertising id stored on an earlier run.
     */
    fun cachedId(): String = LocalStorage.instance.get(EncodedValue(AdvertisingIdKey)) ?: ""
}
