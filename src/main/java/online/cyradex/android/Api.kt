/*
 * Api sends HTTP requests to one base URL on the IO dispatcher and turns any non-2xx status into
 * an ApiFailure. request sends optional JSON with an optional bearer token and returns the
 * response text, capped at 1 MiB for feed paths and 256 KiB otherwise. binary downloads or uploads
 * raw bytes with a bearer token, capped at 8 MiB each way. Neither follows redirects, and each
 * disconnects when it finishes. The extensions at the end parse a chat list from a JSONArray into
 * RemoteChat values.
 */
package online.cyradex.android

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Api(private val baseUrl: String = BuildConfig.API_BASE_URL) {
    init {
        val endpoint = java.net.URI(baseUrl)
        require(
            endpoint.scheme == "https" ||
                (BuildConfig.DEBUG && endpoint.scheme == "http" && endpoint.host == "127.0.0.1")
        )
        // Paths are joined by plain concatenation, so a base ending in /api/ plus path feed gives
        // /api/feed; without the slash the segments would merge.
        require(baseUrl.endsWith('/'))
    }

    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): String =
        withContext(Dispatchers.IO) {
            val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = method
                connection.connectTimeout = 12000
                connection.readTimeout = 15000
                // With redirects off, a 3xx status falls outside 200..299 and becomes an
                // ApiFailure.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Kotlin's toByteArray defaults to UTF-8, which matches the declared charset.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                // errorStream can be null, and then the text becomes empty through orEmpty.
                val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()
                    ?.use { reader ->
                        val limit = if (path == "feed" || path.startsWith("feed/") || path.startsWith("feed?")) 1_048_576 else 262_144
                        // One extra char lets an oversized response be detected.
                        val buffer = CharArray(limit + 1)
                        var count = 0
                        // Reads until the buffer is full or the stream ends; for feed the buffer
                        // holds 1,048,577 chars, so a count of 1,048,577 means the body exceeded
                        // the limit, which counts chars, not bytes.
                        while (count < buffer.size) {
                            val read = reader.read(buffer, count, buffer.size - count)
                            if (read < 0) break
                            count += read
                        }
                        if (count > limit) throw ApiFailure(502, "Не удалось загрузить данные")
                        String(buffer, 0, count)
                    }
                    .orEmpty()
                if (status !in 200..299) {
                    // Uses the JSON message field; if the body isn't JSON or lacks that field, a
                    // 429-specific or generic text is used instead.
                    val message = runCatching { JSONObject(text).getString("message") }.getOrNull()
                        ?: if (status == 429) "Слишком много запросов. Повторите через минуту"
                        else "Не удалось выполнить запрос. Повторите позже"
                    // optString yields an empty string when code is absent, so null appears only
                    // when the text isn't parseable JSON.
                    throw ApiFailure(status, message, runCatching { JSONObject(text).optString("code") }.getOrNull())
                }
                text
            } finally {
                connection.disconnect()
            }
        }

    suspend fun binary(path: String, token: String, upload: ByteArray? = null): ByteArray =
        withContext(Dispatchers.IO) {
            // An oversized upload throws IllegalArgumentException before any connection is opened,
            // not ApiFailure.
            require(upload == null || upload.size <= 8 * 1024 * 1024)
            val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = if (upload == null) "GET" else "PUT"
                connection.connectTimeout = 12000
                connection.readTimeout = 30000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (upload != null) {
                    connection.doOutput = true
                    // Fixed-length mode sends Content-Length and streams without the connection
                    // buffering the whole body.
                    connection.setFixedLengthStreamingMode(upload.size)
                    connection.setRequestProperty("Content-Type", "application/octet-stream")
                    connection.outputStream.use { it.write(upload) }
                }
                if (connection.responseCode !in 200..299) {
                    throw ApiFailure(connection.responseCode, "Не удалось передать голосовое сообщение. Оно сохранено для повтора")
                }
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        // Checking after each chunk stops the read once 8,388,608 bytes are
                        // exceeded, so at most one extra 32 KiB chunk is held.
                        if (output.size() > 8 * 1024 * 1024) throw ApiFailure(502, "Файл слишком велик")
                    }
                    output.toByteArray()
                }.also { if (it.size > 8 * 1024 * 1024) throw ApiFailure(502, "Файл слишком велик") }
            } finally {
                connection.disconnect()
            }
        }
}

/**
 * getString throws JSONException when the key is missing.
 */
fun JSONObject.string(key: String): String = getString(key)

/**
 * id, peer.username and peer.id are required; missing numbers become 0, lastActivity falls back to
 * createdAt, and pinned defaults to false.
 */
fun JSONArray.chats() = (0 until length()).map { index -> getJSONObject(index).run { RemoteChat(string("id"), getJSONObject("peer").string("username"), getJSONObject("peer").string("id"), optLong("lastSeq"), optLong("lastActivity", optLong("createdAt")), optLong("unreadCount"), optBoolean("pinned"), optLong("readSeq"), optLong("peerReadSeq")) } }
