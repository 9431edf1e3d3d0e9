/*
 * Small shared types: a dispatcher that passes each activity result to every listener, a Runnable
 * that clears AppSession's background flag, and a script-side exception.
 */
package app.core

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

class OnActivityResultData(val requestCode: Int, val resultCode: Int, val data: Intent?)

/**
 * Hands each activity result to the listeners that wait for one.
 */
object ActivityResultDispatcher {
    /**
     * A CopyOnWriteArrayList lets listeners be added or removed while dispatch iterates; each
     * dispatch walks a snapshot.
     */
    val listeners = CopyOnWriteArrayList<(OnActivityResultData) -> Unit>()

    fun dispatch(data: OnActivityResultData) = listeners.forEach { it(data) }
}

/**
 * Clears the background flag once the activity is back.
 */
class ResumeTask : Runnable {
    override fun run() {
        AppSession.isBackground.value = false
    }
}

/**
 * An error raised by the game's script side.
 */
class JsError(private val jsName: String, private val jsMessage: String) : Exception("$jsName: $jsMessage") {
    fun name(): String = jsName
    fun message(): String = jsMessage
}

/**
 * Keys of the maps an AnalyticsReporter takes.
 */
enum class AnalyticsKey
