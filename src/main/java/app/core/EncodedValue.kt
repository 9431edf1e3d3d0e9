/*
 * Holds a string together with its Clock.encode result, computed once at construction.
 */
package app.core

class EncodedValue(private val s: String) {
    val encodedValue: String

    init {
        encodedValue = Clock.encode(s)
    }
}
