// Stand-in for Firebase Installations (not downloadable here): a random token, new on forced refresh.
package com.google.firebase.installations

import com.google.android.gms.tasks.mainLooperTask
import java.util.UUID

class InstallationTokenResult(val token: String)

class FirebaseInstallations private constructor() {
    private var token: String? = null
    fun getToken(forceRefresh: Boolean) = mainLooperTask {
        // The token never expires here, whereas Firebase renews installation tokens as they
        // expire.
        InstallationTokenResult(token?.takeUnless { forceRefresh } ?: UUID.randomUUID().toString().also { token = it })
    }
    companion object { private val i = FirebaseInstallations(); @JvmStatic fun getInstance() = i }
}
