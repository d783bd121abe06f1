/*
 * Stores the post in target, then sets modal to "actions"; both states belong to the caller.
 */
package online.cyradex.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ShowFeedActionsAction(
    private val post: JSONObject,
    private val target: MutableState<JSONObject?>,
    private val modal: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        target.value = post
        modal.value = "actions"
    }
}
