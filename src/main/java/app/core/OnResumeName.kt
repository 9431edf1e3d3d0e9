/*
 * Supplies the text "onResume" through toString, used as SdkFlowHandler's resume log message.
 */
package app.core

object OnResumeName {
    override fun toString(): String = "onResume"
}
