/*
 * Bundles binding entries and a pin as JSON, plus a first-use flag.
 */
package online.cyradex.android

import org.json.JSONArray
import org.json.JSONObject

data class VerifiedDirectory(
    val bindings: JSONArray,
    val pin: JSONObject,
    val firstUse: Boolean,
)
