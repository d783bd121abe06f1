@file:JvmName("ApiKt")

package online.cyradex.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException when the key is missing.
 */
fun JSONObject.string(key: String): String = getString(key)

/**
 * The id fields and peer username are required. Missing counters read as 0, and lastActivity falls
 * back to createdAt.
 */
fun JSONArray.chats() = (0 until length()).map { index -> getJSONObject(index).run { RemoteChat(string("id"), getJSONObject("peer").string("username"), getJSONObject("peer").string("id"), optLong("lastSeq"), optLong("lastActivity", optLong("createdAt")), optLong("unreadCount"), optBoolean("pinned"), optLong("readSeq"), optLong("peerReadSeq")) } }
