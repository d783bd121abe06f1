package online.cyradex.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.security.GeneralSecurityException
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

class CyradexViewModel(application: Application) : AndroidViewModel(application) {
    private val api = Api()
    private val vault = LocalVault(application)
    private var token: String? = null
    private var userId: String? = null
    private val pendingChatSync = linkedSetOf<String>()

    // Pages through the server's chat changes from the stored cursor, merging them into the stored rows.
    private suspend fun loadChats() {
        val rowsKey = "chat.sync.rows.$userId"
        val cursorKey = "chat.sync.cursor.$userId"
        val rows = JSONArray(vault.readStrict(rowsKey) ?: "[]")
        // Linked map keeps stored order, and a re-sent id keeps its old position while taking the
        // new content.
        val byId = linkedMapOf<String, JSONObject>()
        for (index in 0 until rows.length()) {
            rows.getJSONObject(index).also { byId[it.getString("id")] = it }
        }
        // A missing or non-numeric cursor restarts from 0, fetching the full change list.
        var cursor = vault.readStrict(cursorKey)?.toLongOrNull() ?: 0L
        do {
            val page = JSONObject(api.request("chats/sync?after=$cursor&limit=50", token = token))
            val remote = page.getJSONArray("items")
            // Removals are applied before the page's items, so an id both removed and sent on one
            // page stays present.
            page.optJSONArray("removed")?.let { removed ->
                for (index in 0 until removed.length()) {
                    val removedId = removed.getString(index)
                    byId.remove(removedId)
                    pendingChatSync.remove(removedId)
                }
            }
            for (index in 0 until remote.length()) {
                val item = remote.getJSONObject(index)
                val id = item.getString("id")
                byId[id] = item
                pendingChatSync += id
            }
            val next = page.getLong("nextCursor")
            // A cursor that goes back, or stays put while more pages are announced, is rejected.
            if (next < cursor || (page.getBoolean("hasMore") && next == cursor)) {
                throw GeneralSecurityException("Chat cursor did not advance")
            }
            val serialized = JSONArray(byId.values.toList()).toString()
            // Rows are saved before the cursor. A crash between the writes re-fetches that page,
            // and merging by id makes replaying it harmless.
            vault.writeDurable(rowsKey, serialized)
            vault.writeDurable(cursorKey, next.toString())
            vault.write("chats", serialized)
            setChats(
                chats(JSONArray(serialized)).sortedWith(
                    compareByDescending<RemoteChat> { it.archived }
                        .thenByDescending { it.pinned }
                        .thenBy { it.lastEventTimestamp },
                ),
            )
            cursor = next
        } while (page.getBoolean("hasMore"))
    }

    fun refresh(): Job = run(syncChats = true) {
        val me = JSONObject(api.request("me", token = token))
        vault.write("me", me.toString())
        setUsername(me.string("username"))
        // Set before the keys below are built, so each user's rows and cursor stay separate.
        userId = me.string("id")
        setChats(chats(JSONArray(vault.readStrict("chat.sync.rows.$userId") ?: "[]")))
        configureMessaging()
    }

}
