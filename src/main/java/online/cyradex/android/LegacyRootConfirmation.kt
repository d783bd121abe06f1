/*
 * A security exception carrying a fixed message and no other data.
 */
package online.cyradex.android

import java.security.GeneralSecurityException

class LegacyRootConfirmation : GeneralSecurityException("Подтвердите переход аккаунта на новое шифрование")
