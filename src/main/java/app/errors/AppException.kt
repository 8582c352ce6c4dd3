/*
 * A base exception type with a message and an optional cause.
 */
package app.errors

open class AppException(message: String?, cause: Throwable?) : Exception(message, cause)
