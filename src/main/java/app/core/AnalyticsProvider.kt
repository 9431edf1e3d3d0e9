/*
 * Defers FirebaseAnalytics users until init creates the instance. Subscribers that arrive earlier
 * are queued and run once by init, and later ones run at once. The lock guards only the fields, so
 * callbacks run outside it.
 */
package app.core

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Hands the FirebaseAnalytics instance to each subscriber once init has made it.
 */
class AnalyticsProvider private constructor() {
    private var analytics: FirebaseAnalytics? = null
    private val pending = mutableListOf<(FirebaseAnalytics) -> Unit>()

    fun init() {
        val created = FirebaseAnalytics.getInstance(ActivityHolder.current()!!)
        val subscribers = synchronized(this) {
            analytics = created
            pending.toList().also { pending.clear() }
        }
        subscribers.forEach { it(created) }
    }

    fun subscribe(f: (FirebaseAnalytics) -> Unit) {
        // While analytics is null, f is queued and the block yields null, so let is skipped;
        // otherwise f runs with the instance after the lock is released.
        synchronized(this) { analytics ?: null.also { pending.add(f) } }?.let(f)
    }

    companion object {
        private val provider = AnalyticsProvider()
        fun instance(): AnalyticsProvider = provider
    }
}
