package online.cyradex.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starting the recorder on the IO dispatcher keeps it off the main thread.
 */
internal suspend fun startRecording(recorder: OpusRecorder): Unit = withContext(Dispatchers.IO) { recorder.start() }
