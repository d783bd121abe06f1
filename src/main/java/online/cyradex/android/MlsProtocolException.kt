/*
 * A security exception carrying the MLS error code from the native output or the client's own
 * checks.
 */
package online.cyradex.android

import java.security.GeneralSecurityException

class MlsProtocolException(
    val code: String
) : GeneralSecurityException("Операция MLS не завершена")
