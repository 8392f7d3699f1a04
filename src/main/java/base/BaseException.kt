/*
 * Base of the app's own checked failures: an exception that carries only its message.
 */
package base

open class BaseException(message: String) : Exception(message)
