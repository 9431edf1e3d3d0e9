/*
 * Maps sign-in type names to Firebase provider ids. of matches the exact entry name, and linked
 * lists the types whose provider id appears in the user's provider data.
 */
package app.core

import com.google.firebase.auth.FirebaseUser

/**
 * The sign-in types by Firebase provider id; every user has guest's.
 */
enum class ProviderType(val providerId: String) {
    gp("playgames.google.com"), fb("facebook.com"), guest("firebase");

    companion object {
        fun of(name: String) = entries.find { it.name == name }

        /** In entry order: guest last. */
        fun linked(user: FirebaseUser) = entries.filter { t -> user.providerData.any { it.providerId == t.providerId } }
    }
}
