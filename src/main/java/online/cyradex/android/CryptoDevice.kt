/*
 * Pairs a user's device with its public crypto identity and fingerprint; changed defaults to
 * false.
 */
package online.cyradex.android

import online.cyradex.crypto.PublicIdentity

data class CryptoDevice(
    val id: String,
    val userId: String,
    val public: PublicIdentity,
    val fingerprint: String,
    val changed: Boolean = false
)
