/*
 * Shows notice dialogs on the current activity: a titled message with OK and, unless forced,
 * Cancel. UpdateHandler shows one on the main thread for update prompts. A forced prompt also
 * can't be dismissed with back or an outside tap, and OK opens the given url or else the app's
 * store page.
 */
package app.core

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri

/**
 * A notice dialog; a forced one has no cancel button.
 */
class MessageDialog(private val content: String, private val force: Boolean, private val onOk: (() -> Unit)?, private val cancelable: Boolean) {
    fun show() {
        AlertDialog.Builder(ActivityHolder.currentActivity!!)
            .setTitle(AppConfig.resolveMessage(MessageCode.UINoticeTitle))
            .setMessage(content)
            .setCancelable(cancelable)
            .setPositiveButton(AppConfig.resolveMessage(MessageCode.UIButtonOK)) { _, _ -> onOk?.invoke() }
            .apply { if (!force) setNegativeButton(AppConfig.resolveMessage(MessageCode.UIButtonCancel), null) }
            .show()
    }
}

object DialogHolder {
    /**
     * Created once, on first use, with the activity that is current then, and kept afterwards.
     */
    val dialog: AlertDialog by lazy { AlertDialog.Builder(ActivityHolder.currentActivity!!).create() }
}

/**
 * Remote config's "update": asks for the update, forced when flag is true, and opens url (or the
 * store page) on OK.
 */
object UpdateHandler {
    fun handle(flag: Boolean, url: String?) = MainThreadDispatcher.post {
        val activity = ActivityHolder.currentActivity!!
        MessageDialog(AppConfig.resolveMessage(MessageCode.UIUpdateTitle), flag, {
            val target = url ?: "https://play.google.com/store/apps/details?id=${activity.packageName}"
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        }, !flag).show()
    }
}
