/*
 * Holds an HTTP status, user-facing message and optional server error code.
 */
package online.cyradex.android

class ApiFailure(val status: Int, override val message: String, val code: String? = null) : Exception(message)
