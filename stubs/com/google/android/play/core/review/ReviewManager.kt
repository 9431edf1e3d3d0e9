// Stand-in for Play Core in-app review (not downloadable here): request and launch succeed.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.mainLooperTask
import com.google.android.play.core.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow() = mainLooperTask { ReviewInfo() }
    /**
     * No review dialog appears here, unlike Play Core, which may show one.
     */
    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void?> = mainLooperTask { null }
}

object ReviewManagerFactory {
    @JvmStatic fun create(context: Context) = ReviewManager()
}
