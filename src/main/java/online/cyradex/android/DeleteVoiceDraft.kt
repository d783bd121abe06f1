/*
 * Removes a voice draft not yet queued for sending, then reloads model.voiceDrafts from
 * voices.pending.
 */
package online.cyradex.android

internal suspend fun deleteVoiceDraft(model: CyradexViewModel, clip: VoiceClip) {
    if (clip.sendRequested) { model.notice = "Запись уже передана в очередь отправки"; return }
    model.voices.removePending(model.userId, clip, true); model.voiceDrafts = model.voices.pending(model.userId)
}
