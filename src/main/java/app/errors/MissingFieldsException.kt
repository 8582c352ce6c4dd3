/*
 * An AppException that carries the names of the missing fields.
 */
package app.errors

class MissingFieldsException(
    val missingFields: List<String>,
    message: String? = null,
    cause: MissingFieldsException? = null
) : AppException(message, cause)
