package online.cyradex.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException if any element is not an object; empty array gives empty list.
 */
internal fun JSONArray.spaceObjects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)
