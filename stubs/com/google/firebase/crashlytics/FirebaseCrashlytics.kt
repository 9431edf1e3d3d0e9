// Stand-in for Firebase Crashlytics (not downloadable here): records what it is given.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val exceptions = mutableListOf<Throwable>()
    val logs = mutableListOf<String>()
    var userId: String? = null; private set

    fun setUserId(id: String) { userId = id }
    fun recordException(e: Throwable) { exceptions += e }
    fun log(message: String) { logs += message }
    companion object { private val i = FirebaseCrashlytics(); @JvmStatic fun getInstance() = i }
}
