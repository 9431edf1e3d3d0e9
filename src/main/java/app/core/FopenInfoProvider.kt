/*
 * Returns whether this is the first open, along with the first-open time in seconds, creating and
 * storing that time on the first call only.
 */
package app.core

import kotlin.Pair

object FopenInfoProvider {
    fun load(): Pair<Boolean, String> {
        val entry = LocalStorage.instance.get("fopen_time")
        return if (entry == null) {
            // Integer division truncates, so 12999 ms becomes "12".
            val seconds = (AppSession.getFopenMillis() / 1000).toString()
            LocalStorage.instance.put("fopen_time", seconds, true)
            true to seconds
        } else {
            false to entry
        }
    }
}
