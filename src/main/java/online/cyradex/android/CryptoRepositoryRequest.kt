package online.cyradex.android

import org.json.JSONObject

/**
 * A null body sends GET; any body, even an empty object, sends POST, always with the token.
 */
internal suspend fun CryptoRepository.requestWithToken(path: String, body: JSONObject?, token: String) =
    api.request(path, if (body == null) "GET" else "POST", body, token)
