/*
 * Maps a code, read as a MessageCode ordinal, to that constant's resKey. Any out-of-range or
 * negative code falls back to Unknown.
 */
package app.core

object ResultMessageMapper : (Int) -> String {
    override fun invoke(code: Int): String = try {
        MessageCode.values()[code]
    } catch (e: Throwable) {
        MessageCode.Unknown
    }.resKey
}
