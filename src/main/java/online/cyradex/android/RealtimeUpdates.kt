/*
 * Turns a WebSocket stream of JSON events into a cold Flow of Hint values that say which of four
 * data areas (identity, community, feed, chat) need reloading. Each message handler sets one or
 * more shared AtomicBoolean flags and sends a bare Unit signal. The flow is conflated, so a burst
 * of signals may reach a slow collector as one. The final map reads and clears every flag, so each
 * emitted Hint covers all changes since the previous one. A socket failure ends the flow with an
 * exception, and a normal close ends it quietly.
 */
package online.cyradex.android

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

object RealtimeUpdates {
    /**
     * One client is shared by every call to events; OkHttp sends a ping every 30 seconds and fails
     * the socket if no pong comes back, which in turn ends the flow through onFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * Collection opens the socket and cancelling the collector closes it; the token is sent as a
     * Bearer Authorization header on the upgrade request.
     */
    fun events(
        token: String,
        url: String = BuildConfig.WEBSOCKET_URL,
    ): Flow<Hint> {
        // These flags are created once per events call, outside callbackFlow, so every collector
        // of the same returned Flow reads and clears the same four flags.
        val identity = AtomicBoolean(false)
        val community = AtomicBoolean(false)
        val feed = AtomicBoolean(false)
        val chat = AtomicBoolean(false)
        return callbackFlow {
            // These last-seen revisions live inside the callbackFlow block, so they start as null
            // again on each new collection.
            var revision: Long? = null
            var identityRevision: Long? = null
            var communityRevision: Long? = null
            var feedRevision: Long? = null
            val socket = client.newWebSocket(
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Text that is not a JSON object is dropped silently.
                        val event = runCatching { JSONObject(text) }.getOrNull() ?: return
                        val type = event.optString("type")
                        if (type == "feed_changed" || type == "ready") {
                            feed.set(true)
                            trySend(Unit)
                        }
                        if (
                            type == "heartbeat" &&
                            event.has("feedRevision")
                        ) {
                            val next = event.optLong("feedRevision")
                            // A null previous value counts as a change, so the first heartbeat
                            // carrying feedRevision always flags the feed, even if the value
                            // matches what was loaded before.
                            if (feedRevision == null || next != feedRevision) {
                                feed.set(true)
                                trySend(Unit)
                            }
                            feedRevision = next
                        }
                        if (type == "community_changed" || type == "ready") {
                            community.set(true)
                            trySend(Unit)
                        }
                        if (
                            type == "heartbeat" &&
                            event.has("communityRevision")
                        ) {
                            val next = event.optLong("communityRevision")
                            if (
                                communityRevision == null ||
                                next != communityRevision
                            ) {
                                community.set(true)
                                trySend(Unit)
                            }
                            communityRevision = next
                        }
                        if (type == "heartbeat" && event.has("revision")) {
                            val next = event.optLong("revision")
                            // Unlike the other revisions, a null previous value does not count
                            // here: with heartbeats of revision 5, 5 and then 6, the first only
                            // records 5 and only the third flags chat.
                            if (
                                revision != null &&
                                next != revision
                            ) {
                                chat.set(true)
                                trySend(Unit)
                            }
                            revision = next
                        }
                        if (
                            type == "heartbeat" &&
                            event.has("identityRevision")
                        ) {
                            val next = event.optLong("identityRevision")
                            if (
                                identityRevision == null ||
                                next != identityRevision
                            ) {
                                identity.set(true)
                                trySend(Unit)
                            }
                            identityRevision = next
                        }
                        // The "ready" event marks all four areas, since the feed and community
                        // checks above also match it.
                        if (type in listOf("ready", "identity_changed")) {
                            if (type == "ready") {
                                chat.set(true)
                            }
                            identity.set(true)
                            trySend(Unit)
                        } else if (
                            type in listOf("messages_changed", "calls_changed")
                        ) {
                            chat.set(true)
                            trySend(Unit)
                        }
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        // An HTTP 401 on the upgrade becomes an ApiFailure that collectors can
                        // recognise, while any other error is rethrown as it stands.
                        close(
                            if (response?.code == 401) {
                                ApiFailure(401, "Войдите снова")
                            } else {
                                t
                            },
                        )
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        // A clean close completes the flow normally.
                        close()
                    }
                },
            )
            // Keeps the producer alive until the collector stops, then cancels the socket without
            // a closing handshake.
            awaitClose { socket.cancel() }
        }.buffer(Channel.CONFLATED).map {
            Hint(
                identity.getAndSet(false),
                community.getAndSet(false),
                feed.getAndSet(false),
                chat.getAndSet(false),
            )
        }
    }

    /**
     * The map always passes all four fields, so these defaults apply only where a Hint is built
     * elsewhere.
     */
    data class Hint(
        val identityChanged: Boolean = false,
        val communityChanged: Boolean = false,
        val feedChanged: Boolean = false,
        val chatChanged: Boolean = true,
    )
}
