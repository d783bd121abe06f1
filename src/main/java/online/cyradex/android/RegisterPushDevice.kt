/*
 * Posts the push token to push/device under the session, silently ignoring any failure.
 */
package online.cyradex.android

import org.json.JSONObject

internal suspend fun registerPushDevice(model: CyradexViewModel, push: String, session: String) {
    runCatching { model.api.request("push/device", "POST", JSONObject().put("token", push), session) }
}
