// Stand-in for Firebase App (not downloadable here): project id = the context's package name, or "".
package com.google.firebase

import android.content.Context

class FirebaseOptions(val projectId: String)

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private var app: FirebaseApp? = null
        @JvmStatic fun initializeApp(context: Context) = initializeApp(context, FirebaseOptions(context.packageName))
        @JvmStatic fun initializeApp(context: Context, options: FirebaseOptions) = FirebaseApp(options).also { app = it }
        /**
         * This creates an app when none exists, whereas Firebase throws IllegalStateException.
         */
        @JvmStatic fun getInstance() = app ?: FirebaseApp(FirebaseOptions("")).also { app = it }
    }
}
