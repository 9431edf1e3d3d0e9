/*
 * Tags Napier log calls with the class's simple name, passing messages as lambdas so the text
 * needn't be built when nothing is logged.
 */
package app.core

import io.github.aakira.napier.Napier
import kotlin.reflect.KClass

class Logger(type: KClass<*>) {
    private val tag = type.simpleName

    fun log(message: () -> String) = Napier.v(tag = tag, message = message)

    fun debug(message: () -> String) = Napier.d(tag = tag, message = message)

    fun info(message: () -> String) = Napier.i(tag = tag, message = message)

    fun error(t: Throwable, message: () -> String) = Napier.e(tag = tag, throwable = t, message = message)
}
