/*
 * Shared error code constants, where NONE is -1.
 */
package app.core

object ErrorCodes {
    const val NONE : Int = -1
}
