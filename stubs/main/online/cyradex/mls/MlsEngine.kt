// Stand-in for the native MLS engine (the library cyradex_mls, whose source the project lacks).
// stubs/native/cyradex_mls.c hands MlsNative.execute's JSON to execute() below. It is not real
// MLS (RFC 9420): it keeps MlsClient's JSON-state contract and what MlsConversation checks
// (epochs, members and leaf indexes, signed senders, welcomes only for added members), with
// AES-GCM under a random secret per epoch and Ed25519 signatures from Tink.
package online.cyradex.mls

import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import online.cyradex.crypto.MessageCrypto
import org.json.JSONArray
import org.json.JSONObject

object MlsEngine {
    private class Failure(message: String) : Exception(message)

    private val random = SecureRandom()
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun raw(value: String) = Base64.getDecoder().decode(value)
    private fun bytes(size: Int) = ByteArray(size).also(random::nextBytes)
    private fun blob(value: JSONObject) = b64(value.toString().toByteArray())
    private fun unblob(value: String) =
        runCatching { JSONObject(String(raw(value))) }.getOrNull() ?: throw Failure("malformed_message")

    private fun seal(secret: String, plain: String, aad: String): String {
        val iv = bytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(raw(secret), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad.toByteArray())
        return b64(iv + cipher.doFinal(plain.toByteArray()))
    }

    private fun open(secret: String, sealed: String, aad: String): String = try {
        val data = raw(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(raw(secret), "AES"), GCMParameterSpec(128, data, 0, 12))
        cipher.updateAAD(aad.toByteArray())
        String(cipher.doFinal(data, 12, data.size - 12))
    } catch (_: Exception) {
        throw Failure("decryption_failed")
    }

    private fun sign(state: JSONObject, payload: String) =
        b64(Ed25519Sign(raw(state.getString("signingPrivate"))).sign(payload.toByteArray()))

    private fun verify(key: String, payload: String, signature: String) = try {
        Ed25519Verify(raw(key)).verify(raw(signature), payload.toByteArray())
    } catch (_: Exception) {
        throw Failure("invalid_signature")
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map(array::getJSONObject)

    // A device's signature key, from the bindings that the caller has verified.
    private fun bindingKey(request: JSONObject, subject: JSONObject) =
        objects(request.optJSONArray("bindings") ?: JSONArray()).firstOrNull {
            val other = it.getJSONObject("subject")
            other.getString("userId") == subject.getString("userId") &&
                other.getString("deviceId") == subject.getString("deviceId") &&
                other.getString("fingerprint") == subject.getString("fingerprint")
        }?.getString("signatureKey") ?: throw Failure("unknown_member")

    private fun group(state: JSONObject, id: String) =
        state.getJSONObject("groups").optJSONObject(id) ?: throw Failure("unknown_group")

    private fun member(subject: JSONObject, key: String, leaf: Int) =
        JSONObject().put("subject", subject).put("signatureKey", key).put("leafIndex", leaf)

    private fun info(group: JSONObject) = JSONObject()
        .put("epoch", group.getLong("epoch"))
        .put("members", JSONArray(objects(group.getJSONArray("members")).map {
            JSONObject().put("subject", it.getJSONObject("subject")).put("leafIndex", it.getInt("leafIndex"))
        }))

    private fun ownLeaf(state: JSONObject, group: JSONObject) = objects(group.getJSONArray("members"))
        .firstOrNull { it.getJSONObject("subject").getString("deviceId") == state.getJSONObject("subject").getString("deviceId") }
        ?.getInt("leafIndex") ?: throw Failure("not_a_member")

    // Builds a commit from the current epoch: removes the given leaves, adds the key packages'
    // devices at the lowest free leaves, and makes the next epoch's secret.
    private fun commit(state: JSONObject, request: JSONObject): JSONObject {
        val group = group(state, request.getString("groupId"))
        if (!group.isNull("pending")) throw Failure("pending_commit_exists")
        val removed = (0 until (request.optJSONArray("remove")?.length() ?: 0)).map { request.getJSONArray("remove").getInt(it) }.toSet()
        val members = objects(group.getJSONArray("members")).filter { it.getInt("leafIndex") !in removed }.toMutableList()
        val packages = objects(JSONArray((0 until (request.optJSONArray("keyPackages")?.length() ?: 0)).map {
            unblob(request.getJSONArray("keyPackages").getString(it))
        }))
        packages.forEach { value ->
            val subject = value.getJSONObject("subject")
            if (bindingKey(request, subject) != value.getString("signatureKey")) throw Failure("key_package_mismatch")
            if (members.any { it.getJSONObject("subject").getString("deviceId") == subject.getString("deviceId") }) throw Failure("duplicate_member")
            val used = members.map { it.getInt("leafIndex") }.toSet()
            members += member(subject, value.getString("signatureKey"), generateSequence(0) { it + 1 }.first { it !in used })
        }
        val epoch = group.getLong("epoch")
        // The next epoch's secret is fresh random bytes rather than derived through the MLS key
        // schedule from the previous epoch, so it has to travel inside the commit and the welcome.
        val secret = b64(bytes(32))
        val roster = JSONArray(members)
        val content = JSONObject().put("members", roster).put("secret", secret).toString()
        val body = JSONObject()
            .put("type", "commit").put("groupId", group.getString("groupId")).put("epoch", epoch)
            .put("sender", ownLeaf(state, group)).put("content", seal(group.getString("secret"), content, "commit/$epoch"))
        body.put("signature", sign(state, body.toString()))
        val result = JSONObject().put("epoch", epoch).put("commit", blob(body))
        if (packages.isNotEmpty()) {
            result.put("welcome", blob(JSONObject()
                .put("type", "welcome").put("groupId", group.getString("groupId")).put("epoch", epoch + 1)
                .put("members", roster).put("secret", secret)
                .put("packages", JSONArray(packages.map { it.getString("ref") }))))
        }
        group.put("pending", JSONObject().put("members", roster).put("secret", secret).put("commit", result.getString("commit")))
        return result
    }

    private fun advance(group: JSONObject, members: JSONArray, secret: String): JSONObject {
        group.put("epoch", group.getLong("epoch") + 1).put("members", members).put("secret", secret).put("pending", JSONObject.NULL)
        return JSONObject().put("kind", "commit").put("epoch", group.getLong("epoch"))
    }

    private fun process(state: JSONObject, request: JSONObject): JSONObject {
        val group = group(state, request.getString("groupId"))
        val message = unblob(request.getString("message"))
        if (message.getString("groupId") != group.getString("groupId")) throw Failure("wrong_group")
        val epoch = group.getLong("epoch")
        val sender = objects(group.getJSONArray("members")).firstOrNull { it.getInt("leafIndex") == message.getInt("sender") }
            ?: throw Failure("unknown_sender")
        val signature = message.getString("signature")
        // The signature covers the message's JSON text with the signature field taken out, whereas
        // MLS signs a binary framed-content structure.
        verify(sender.getString("signatureKey"), JSONObject(message.toString()).apply { remove("signature") }.toString(), signature)
        return when (message.getString("type")) {
            "commit" -> {
                if (message.getLong("epoch") != epoch) throw Failure("epoch_mismatch")
                val content = JSONObject(open(group.getString("secret"), message.getString("content"), "commit/$epoch"))
                advance(group, content.getJSONArray("members"), content.getString("secret")).also {
                    val self = state.getJSONObject("subject").getString("deviceId")
                    if (objects(content.getJSONArray("members")).none { it.getJSONObject("subject").getString("deviceId") == self }) {
                        state.getJSONObject("groups").remove(group.getString("groupId"))
                    }
                }
            }
            "application" -> {
                val messageEpoch = message.getLong("epoch")
                val secret = if (messageEpoch == epoch) group.getString("secret") else throw Failure("epoch_mismatch")
                val text = open(secret, message.getString("content"), "application/$messageEpoch/${message.getInt("sender")}")
                JSONObject().put("kind", "application").put("epoch", epoch).put("messageEpoch", messageEpoch)
                    .put("sender", sender.getJSONObject("subject")).put("text", text)
            }
            else -> throw Failure("malformed_message")
        }
    }

    private fun operate(state: JSONObject, request: JSONObject): JSONObject = when (request.getString("op")) {
        "init" -> JSONObject()
            .put("binding", JSONObject().put("signatureKey", state.getString("signingKey")))
            .put("possessionProof", b64(Ed25519Sign(raw(state.getString("signingPrivate"))).sign(
                MessageCrypto.mlsPossessionPayload(
                    state.getJSONObject("subject").getString("userId"),
                    state.getJSONObject("subject").getString("deviceId"),
                    state.getJSONObject("subject").getString("fingerprint"),
                    state.getString("signingKey"),
                ),
            )))
        "key_package" -> {
            val ref = UUID.randomUUID().toString()
            state.getJSONArray("packages").put(ref)
            // This key package is unsigned JSON that names a random ref. An MLS key package is
            // signed by its device and carries an HPKE init key for the welcome.
            JSONObject().put("keyPackage", blob(JSONObject().put("subject", state.getJSONObject("subject"))
                .put("signatureKey", state.getString("signingKey")).put("ref", ref)))
        }
        "create" -> {
            val id = request.getString("groupId")
            if (state.getJSONObject("groups").has(id)) throw Failure("group_exists")
            state.getJSONObject("groups").put(id, JSONObject().put("groupId", id).put("epoch", 0)
                .put("members", JSONArray().put(member(state.getJSONObject("subject"), state.getString("signingKey"), 0)))
                .put("secret", b64(bytes(32))).put("pending", JSONObject.NULL))
            JSONObject().put("epoch", 0)
        }
        "add", "rekey" -> commit(state, request)
        "merge_pending" -> {
            val group = group(state, request.getString("groupId"))
            val pending = group.optJSONObject("pending") ?: throw Failure("no_pending_commit")
            if (request.has("message") && request.getString("message") != pending.getString("commit")) throw Failure("pending_commit_mismatch")
            advance(group, pending.getJSONArray("members"), pending.getString("secret"))
        }
        "discard_pending" -> {
            group(state, request.getString("groupId")).put("pending", JSONObject.NULL)
            JSONObject()
        }
        "process" -> process(state, request)
        "join" -> {
            val welcome = unblob(request.getString("message"))
            val refs = state.getJSONArray("packages")
            val used = (0 until refs.length()).map(refs::getString).firstOrNull { ref ->
                (0 until welcome.getJSONArray("packages").length()).any { welcome.getJSONArray("packages").getString(it) == ref }
            } ?: throw Failure("welcome_not_for_this_device")
            if (welcome.getString("groupId") != request.getString("groupId")) throw Failure("wrong_group")
            state.put("packages", JSONArray((0 until refs.length()).map(refs::getString).filter { it != used }))
            val group = JSONObject().put("groupId", welcome.getString("groupId")).put("epoch", welcome.getLong("epoch"))
                .put("members", welcome.getJSONArray("members")).put("secret", welcome.getString("secret")).put("pending", JSONObject.NULL)
            ownLeaf(state, group)
            state.getJSONObject("groups").put(welcome.getString("groupId"), group)
            JSONObject().put("epoch", group.getLong("epoch"))
        }
        "info" -> info(group(state, request.getString("groupId")))
        "send" -> {
            val group = group(state, request.getString("groupId"))
            val epoch = group.getLong("epoch")
            val leaf = ownLeaf(state, group)
            val body = JSONObject().put("type", "application").put("groupId", group.getString("groupId"))
                .put("epoch", epoch).put("sender", leaf)
                .put("content", seal(group.getString("secret"), request.getString("text"), "application/$epoch/$leaf"))
            body.put("signature", sign(state, body.toString()))
            JSONObject().put("epoch", epoch).put("message", blob(body))
        }
        else -> throw Failure("unknown_operation")
    }

    @JvmStatic
    fun execute(input: String): String {
        val request = JSONObject(input)
        val subject = request.getJSONObject("subject")
        val state = if (request.isNull("state")) {
            val keys = Ed25519Sign.KeyPair.newKeyPair()
            JSONObject().put("subject", subject).put("signingKey", b64(keys.publicKey))
                .put("signingPrivate", b64(keys.privateKey)).put("packages", JSONArray()).put("groups", JSONObject())
        } else request.getJSONObject("state")
        val saved = state.toString()
        return try {
            JSONObject().put("state", state).put("result", operate(state, request)).put("error", JSONObject.NULL)
        } catch (failure: Exception) {
            JSONObject().put("state", JSONObject(saved)).put("result", JSONObject.NULL)
                .put("error", (failure as? Failure)?.message ?: "engine_error")
        }.toString()
    }
}
