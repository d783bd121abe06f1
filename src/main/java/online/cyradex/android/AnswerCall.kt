/*
 * Answers a registered call as video or audio, based on the runtime state; a null state answers as
 * audio.
 */
package online.cyradex.android

import androidx.annotation.RequiresApi
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope

@RequiresApi(26)
internal suspend fun CallControlScope.answerCall(runtime: CallRuntime) {
    val video = runtime.state.value?.video == true
    answer(if (video) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
}
