// Stand-in for Play services Tasks (not downloadable here): listeners run after a main-looper post.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<in T> { fun onComplete(task: Task<T>) }
fun interface OnSuccessListener<in T> { fun onSuccess(result: T) }

class Task<out T> internal constructor() {
    private var value: Any? = null
    private val listeners = mutableListOf<(Task<T>) -> Unit>()
    var isComplete = false; private set
    var exception: Exception? = null; private set
    val isSuccessful get() = isComplete && exception == null
    // throws while pending or failed; null in a Task<Void?>
    val result: T & Any get() {
        check(isComplete)
        // This stub wraps the failure in a plain RuntimeException, while Play services throws
        // RuntimeExecutionException.
        exception?.let { throw RuntimeException(it) }
        return cast(value)
    }
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = on { listener.onComplete(it) }
    /**
     * The activity is ignored here, whereas Play services drops the listener once that activity
     * stops.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>) = addOnCompleteListener(listener)
    fun addOnSuccessListener(listener: OnSuccessListener<T>) = on { if (it.isSuccessful) listener.onSuccess(cast(it.value)) }
    private fun on(l: (Task<T>) -> Unit): Task<T> {
        synchronized(this) { if (!isComplete) { listeners += l; return this } }
        postMain { l(this) }; return this
    }
    internal fun complete(v: Any?, e: Exception?) = synchronized(this) {
        check(!isComplete)
        value = v; exception = e; isComplete = true
        listeners.toList().also { listeners.clear() }
    }.forEach { l -> postMain { l(this) } }
}

@Suppress("UNCHECKED_CAST")
private fun <R> cast(v: Any?) = v as R

class TaskCompletionSource<T> {
    val task = Task<T>()
    fun setResult(result: T) = task.complete(result, null)
    fun setException(e: Exception) = task.complete(null, e)
}

// For the stand-ins: run f after a main-looper post; a task that work completes after one (an Exception fails it).
internal fun postMain(f: () -> Unit) { Handler(Looper.getMainLooper()).post(f) }
internal fun <T> mainLooperTask(work: () -> T) = TaskCompletionSource<T>().also { s ->
    postMain { try { s.setResult(work()) } catch (e: Exception) { s.setException(e) } }
}.task
