/*
 * Checks a user's signed device directory and turns it into MLS key bindings plus a record to pin
 * for later checks. verify works in a fixed order: it checks the root device, then root links and
 * the legacy-fingerprint rule, then the root proof and any pin, then every device certificate.
 * After that it follows approval chains back to the root, checks revocations, and builds the
 * result. Every failed check throws, so a directory is either accepted whole or rejected.
 */
package online.cyradex.android

import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Verify
import online.cyradex.crypto.MessageCrypto
import online.cyradex.crypto.PublicIdentity
import org.json.JSONArray
import org.json.JSONObject
import java.security.GeneralSecurityException
import java.util.UUID

object DeviceDirectory {
  /**
   * Every check in this object goes through here, so any failed condition becomes the same
   * GeneralSecurityException.
   */
  private fun valid(condition: Boolean) {
    if (!condition) throw GeneralSecurityException("Подписи устройств не прошли проверку")
  }

  private fun public(d: JSONObject) = PublicIdentity(d.getString("encryptionKey"), d.getString("signingKey"))

  // Only canonical Base64 of the exact expected size is accepted.
  private fun raw(value: String, size: Int): ByteArray {
    // The length cap rejects oversized input before decoding. A 32-byte key encodes to 44
    // characters and a 64-byte signature to 88, both within the cap.
    valid(value.length <= size * 2)
    val bytes = Base64.decode(value, Base64.NO_WRAP)
    // Re-encoding must give back the same string, so unpadded, wrapped or otherwise non-canonical
    // forms of the same bytes are refused.
    valid(bytes.size == size && Base64.encodeToString(bytes, Base64.NO_WRAP) == value)
    return bytes
  }

  /**
   * UUID.fromString accepts non-canonical spellings such as uppercase hex, but toString is
   * lowercase, so only the canonical form passes. Malformed text throws IllegalArgumentException
   * instead.
   */
  private fun id(value: String) = valid(UUID.fromString(value).toString() == value)

  fun verify(
    directory: JSONObject,
    pinned: JSONObject? = null,
    legacyFingerprints: Set<String> = emptySet(),
  ): VerifiedDirectory {
    val user = directory.getString("userId")
    id(user)
    val root = directory.getJSONObject("root")
    val rootId = root.getString("deviceId")
    id(rootId)
    val rootFp = root.getString("fingerprint")
    val generation = root.getLong("generation")
    val revision = directory.getLong("revision")
    // Only generation 1 is accepted, and the root's fingerprint must be computed from its own
    // keys.
    valid(
      root.getString("userId") == user &&
        generation == 1L &&
        revision >= 0 &&
        MessageCrypto.fingerprint(public(root)) == rootFp,
    )
    // Becomes true if the root or any linked device has a fingerprint that is already known.
    var legacyLinked = rootFp in legacyFingerprints
    val links = directory.optJSONArray("links") ?: JSONArray()
    // Bounded attacker-controlled arrays before signature verification keep phone CPU/RAM usable.
    valid(links.length() <= 100)
    val linked = LinkedHashSet<String>()
    for (index in 0 until links.length()) {
      val link = links.getJSONObject(index)
      val d = link.getJSONObject("device")
      val device = d.getString("id")
      id(device)
      // linked.add returns false for a repeated device id, so duplicate links fail here.
      valid(
        d.getString("userId") == user &&
          linked.add(device) &&
          MessageCrypto.fingerprint(public(d)) == d.getString("fingerprint") &&
          link.getString("rootFingerprint") == rootFp &&
          link.getLong("generation") == generation,
      )
      MessageCrypto.verifyRootLink(
        public(d), user, device, rootFp, generation,
        root.getString("mlsSigningKey"), link.getString("proof"),
      )
      if (d.getString("fingerprint") in legacyFingerprints) legacyLinked = true
    }
    // When nothing is pinned but legacy fingerprints exist, the directory must connect to one of
    // them. Otherwise verification stops before the root proof is checked.
    if (pinned == null && legacyFingerprints.isNotEmpty() && !legacyLinked) {
      throw LegacyRootConfirmation()
    }
    MessageCrypto.verifyAccountRoot(public(root), user, rootId, root.getString("mlsSigningKey"), root.getString("proof"))
    // The pinned root key material and generation must match exactly. The revision may stay the
    // same or grow: pinned revision 5 accepts 5 or 7 but rejects 4.
    if (pinned != null) {
      valid(
        pinned.getString("fingerprint") == rootFp &&
          pinned.getString("mlsSigningKey") == root.getString("mlsSigningKey") &&
          pinned.getLong("generation") == generation &&
          revision >= pinned.getLong("revision"),
      )
    }
    val list = directory.getJSONArray("devices")
    valid(list.length() <= 100)
    val devices = LinkedHashMap<String, JSONObject>()
    val verified = LinkedHashSet<String>()
    val visiting = LinkedHashSet<String>()
    val revoked = LinkedHashSet<String>()
    // Starting from the pinned revocations keeps a device inactive even if a later directory lists
    // it as approved.
    pinned?.optJSONArray("revoked")?.let { array -> for (i in 0 until array.length()) revoked += array.getString(i) }
    for (index in 0 until list.length()) {
      val c = list.getJSONObject(index)
      val d = c.getJSONObject("device")
      val device = d.getString("id")
      id(device)
      valid(
        d.getString("userId") == user && device !in devices &&
          MessageCrypto.fingerprint(public(d)) == d.getString("fingerprint") &&
          c.getString("status") in setOf("pending", "approved", "revoked"),
      )
      // The binding proof ties the key to the device identity, and the Ed25519 check below shows
      // the device holds that key.
      val key = c.getString("mlsSigningKey")
      MessageCrypto.verifyMlsKey(public(d), user, device, key, c.getString("bindingProof"))
      // Proves possession of the device's MLS signing key.
      Ed25519Verify(raw(key, 32)).verify(
        raw(c.getString("possessionProof"), 64),
        MessageCrypto.mlsPossessionPayload(user, device, d.getString("fingerprint"), key),
      )
      devices[device] = c
    }
    // Works recursively from a device up to the root. The verified set stops repeated work, and
    // visiting holds the current chain.
    fun verifyCertificate(device: String) {
      if (device in verified) return
      // Rejects cycles and overly long certificate chains.
      valid(device !in visiting && visiting.size < 100)
      visiting += device
      val c = devices[device] ?: throw GeneralSecurityException("Отсутствует сертификат родительского устройства")
      valid(c.getString("status") != "pending")
      // The root is self-certified: its parent is itself, and its certificate is the root proof
      // already checked.
      if (device == rootId) {
        valid(
          c.getJSONObject("device").getString("fingerprint") == rootFp &&
            c.getString("mlsSigningKey") == root.getString("mlsSigningKey") &&
            c.getString("certificate") == root.getString("proof") &&
            c.getString("parentDeviceId") == device,
        )
      } else {
        val parentId = c.getString("parentDeviceId")
        // The parent is checked first, so the approval signature is tested against a key that is
        // already trusted. A pending parent fails the status check.
        verifyCertificate(parentId)
        MessageCrypto.verifyMlsDeviceApproval(
          public(devices.getValue(parentId).getJSONObject("device")), user, rootFp, generation,
          parentId, device, c.getJSONObject("device").getString("fingerprint"),
          c.getString("mlsSigningKey"), c.getString("nonce"), c.getString("certificate"),
        )
      }
      // On success the device leaves the chain. On failure the exception ends verify, so the sets
      // need no cleanup.
      visiting -= device
      verified += device
    }
    // Both approved and certified revoked devices have their certificate chains verified.
    devices.values.filter { it.getString("status") == "approved" || it.getString("status") == "revoked" && !it.isNull("certificate") }.forEach { verifyCertificate(it.getJSONObject("device").getString("id")) }
    // A revocation only counts if it is signed by a device whose chain was verified. Revoked
    // devices without a certificate still need this proof.
    devices.forEach { (device, c) ->
      if (c.getString("status") == "revoked") {
        val actorId = c.getString("revokedBy")
        valid(actorId in verified)
        MessageCrypto.verifyMlsDeviceRevocation(
          public(devices.getValue(actorId).getJSONObject("device")), user, rootFp, generation, actorId,
          device, c.getJSONObject("device").getString("fingerprint"), c.getString("mlsSigningKey"),
          c.getString("revocationProof"),
        )
        revoked += device
      }
    }
    val bindings = JSONArray()
    val keys = LinkedHashSet<String>()
    // Pending devices and uncertified revoked devices never enter verified, so they get no
    // binding. Verified but revoked devices appear with active set to false.
    devices.forEach { (device, c) ->
      if (device in verified) {
        // Each signing key may belong to only one verified device.
        valid(keys.add(c.getString("mlsSigningKey")))
        bindings.put(
          JSONObject()
            .put("subject", JSONObject().put("userId", user).put("deviceId", device).put("fingerprint", c.getJSONObject("device").getString("fingerprint")))
            .put("signatureKey", c.getString("mlsSigningKey"))
            .put("active", c.getString("status") == "approved" && c.getBoolean("active") && device !in revoked),
        )
      }
    }
    // The returned pin carries the combined revocations forward. The last argument marks the case
    // where no pin was given.
    return VerifiedDirectory(
      bindings,
      JSONObject()
        .put("fingerprint", rootFp)
        .put("mlsSigningKey", root.getString("mlsSigningKey"))
        .put("generation", generation)
        .put("revision", revision)
        .put("revoked", JSONArray(revoked.toList())),
      pinned == null,
    )
  }
}
