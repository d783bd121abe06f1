/*
 * Finishes a recording once its start job ends: it either cancels the recorder, or stops it and
 * saves the clip as a draft, sending it when asked.
 */
package online.cyradex.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun finishRecording(started: Job?, cancel: Boolean, model: CyradexViewModel, chat: String, wave: List<Int>, send: Boolean, recorder: OpusRecorder, done: () -> Unit) {
    // Any failure cancels the recorder: cancellation is rethrown, other errors set a notice, and
    // done() runs in every case.
    try {
        // Waiting here means stop or cancel runs only after the start job has finished.
        started?.join()
        if (cancel) withContext(Dispatchers.IO) { recorder.cancel() }
        else {
            val result = withContext(Dispatchers.IO) { recorder.stop() }
            // A clip whose second value is below 300, for example 250, is deleted and not saved.
            if (result.second < 300L) { result.first.delete(); model.notice = "Запись слишком короткая. Запишите хотя бы одну секунду"; return }
            val draft = model.voices.save(model.userId, chat, result.first, result.second, wave)
            model.voiceDrafts = model.voices.pending(model.userId)
            if (send) model.sendVoices(chat, draft.id)
        }
    } catch (cancelled: CancellationException) { recorder.cancel(); throw cancelled }
    catch (failure: Exception) { recorder.cancel(); model.notice = "Не удалось сохранить запись. Проверьте микрофон и свободное место" }
    finally { done() }
}
