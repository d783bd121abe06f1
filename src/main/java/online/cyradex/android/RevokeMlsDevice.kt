/*
 * Revokes the MLS device described by the target. If that device is this one, the session is
 * cleared; otherwise MLS state, membership and chat previews are refreshed.
 */
package online.cyradex.android

import org.json.JSONObject

internal class RevokeMlsDevice(private val target: JSONObject, private val viewModel: CyradexViewModel) {
    suspend operator fun invoke() {
        // The current device is checked first; a missing token ends the call with nothing revoked.
        val removedCurrent = target.getJSONObject("device").getString("id") == viewModel.mlsDeviceId
        viewModel.crypto.revokeMls(viewModel.userId, viewModel.token ?: return, target)
        if (removedCurrent) viewModel.clearSession()
        else {
            viewModel.updateMlsState()
            viewModel.refreshMembership()
            viewModel.preloadChats()
        }
    }
}
