/*
 * Stores each owner's chat messages, a per-chat sync cursor and named records in SQLite. Every
 * message body, pending request and record is sealed through LocalVault under a path-like string
 * that binds it to owner, chat, id and field, and reads must open it with the same string. Merging
 * writes (commitMls, applyPage) run in one transaction and first compare any existing row with the
 * same owner and id against the incoming chat and text, throwing GeneralSecurityException on
 * mismatch. An outgoing message moves through enqueue, optionally replacePending, then accepted,
 * which sets its seq and clears pending.
 */
package online.cyradex.android

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.GeneralSecurityException

/**
 * Schema version is 2. A version 1 database lacks sealed_records, which onUpgrade adds.
 */
class MessageDatabase(context: Context, private val vault: LocalVault, databaseName: String = "cyradex_messages.db") : SQLiteOpenHelper(context, databaseName, null, 2) {
 override fun onCreate(db: SQLiteDatabase) {
    // The key (owner,id) makes an id unique per owner across all chats, so conflict checks look
    // rows up by owner and id alone. seq is null while a message is pending.
    db.execSQL("CREATE TABLE messages(owner TEXT NOT NULL,chat TEXT NOT NULL,id TEXT NOT NULL,seq INTEGER,created INTEGER NOT NULL,mine INTEGER NOT NULL,body TEXT NOT NULL,pending TEXT,PRIMARY KEY(owner,id))")
    db.execSQL("CREATE INDEX messages_chat ON messages(owner,chat,seq)")
    db.execSQL("CREATE TABLE cursors(owner TEXT NOT NULL,chat TEXT NOT NULL,seq INTEGER NOT NULL,PRIMARY KEY(owner,chat))")
    createSealedRecords(db)
 }
 private fun createSealedRecords(db: SQLiteDatabase) = db.execSQL("CREATE TABLE sealed_records(owner TEXT NOT NULL,name TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(owner,name))")
 /**
  * Upgrading from version 1 only adds the records table and leaves messages and cursors as they
  * are.
  */
 override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { if (oldVersion < 2) createSealedRecords(db) }
 /**
  * Returns null when no row exists; the sealing string must match the one commitMls uses.
  */
 fun sealedRecord(owner: String, name: String) = readableDatabase.rawQuery("SELECT body FROM sealed_records WHERE owner=? AND name=?", arrayOf(owner, name)).use { if (it.moveToFirst()) vault.open("sealed-records/$owner/$name", it.getString(0)) else null }
 fun saveSealedRecords(owner: String, records: Map<String, String>) = commitMls(owner, MlsDatabaseChanges(records))
 fun commitMls(owner: String, changes: MlsDatabaseChanges) {
  // A name may not be both written and removed, because removals run after writes and would drop
  // the new value.
  require(changes.records.keys.none(changes.removeRecords::contains))
  // Sealing happens before the transaction opens, so a vault failure aborts before anything is
  // written.
  val sealedRecords = changes.records.map { (name, body) -> name to vault.seal("sealed-records/$owner/$name", body) }
  // Associated data binding each sealed value to its owner, chat, message and field
  fun aad(owner: String, chat: String, id: String, kind: String) = "messages/$owner/$chat/$id/$kind"
  val sealedMessages = changes.messages.map { change ->
   val item = change.message
   // A row is pending exactly when a request is supplied, only one's own messages may be pending,
   // and createdAt must not be negative.
   require(item.pending == (change.pendingRequest != null) && (!item.pending || item.mine) && item.createdAt >= 0)
   // Either seq is null and the row is pending, or seq is positive and it isn't. For example, seq
   // 5 with pending false passes, but seq null with pending false fails, and so does seq 0.
   require(item.seq == null && item.pending || item.seq?.let { it > 0 && !item.pending } == true)
   // pending is nulled explicitly so that the replace clears any request stored earlier.
   change to ContentValues().apply { put("owner", owner); put("chat", change.chat); put("id", item.id); put("seq", item.seq); put("created", item.createdAt); put("mine", if (item.mine) 1 else 0); put("body", vault.seal(aad(owner, change.chat, item.id, "body"), item.text)); change.pendingRequest?.let { put("pending", vault.seal(aad(owner, change.chat, item.id, "pending"), it)) } ?: putNull("pending") }
  }
  val db = writableDatabase
  db.beginTransaction()
  try {
   sealedMessages.forEach { (change, row) ->
    val item = change.message
    // An existing row must match chat, opened body and mine. A stored seq must equal the incoming
    // one, but a null stored seq (a pending row) may take any seq. A throw here leaves the
    // transaction unmarked, so endTransaction rolls back every change.
    db.rawQuery("SELECT chat,body,mine,seq FROM messages WHERE owner=? AND id=?", arrayOf(owner, item.id)).use { if (it.moveToFirst()) { if (it.getString(0) != change.chat || vault.open(aad(owner, change.chat, item.id, "body"), it.getString(1)) != item.text || it.getInt(2) != (if (item.mine) 1 else 0)) throw GeneralSecurityException("Message identity conflict"); if (!it.isNull(3) && it.getLong(3) != item.seq) throw GeneralSecurityException("Message sequence conflict") } }
    // check turns a failed insert into IllegalStateException, which also rolls back.
    check(db.insertWithOnConflict("messages", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
   }
   sealedRecords.forEach { (name, body) -> val row = ContentValues().apply { put("owner", owner); put("name", name); put("body", body) }; check(db.insertWithOnConflict("sealed_records", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L) }
   // Deleting a name that isn't stored changes nothing.
   changes.removeRecords.forEach { db.delete("sealed_records", "owner=? AND name=?", arrayOf(owner, it)) }
   db.setTransactionSuccessful()
  } finally { db.endTransaction() }
 }
 /**
  * Returns false if the id is unused and true if it holds the same chat and text. Otherwise it
  * throws, because the id carries different content.
  */
 fun hasMessage(owner: String, chat: String, id: String, text: String) = readableDatabase.rawQuery("SELECT chat,body FROM messages WHERE owner=? AND id=?", arrayOf(owner, id)).use { if (!it.moveToFirst()) false else if (it.getString(0) == chat && vault.open("messages/$owner/$chat/$id/body", it.getString(1)) == text) true else throw GeneralSecurityException("Message identity conflict") }
 /**
  * The pending flag comes from whether the column is set, without opening it.
  */
 fun message(owner: String, chat: String, id: String) = readableDatabase.rawQuery("SELECT seq,created,mine,body,pending FROM messages WHERE owner=? AND chat=? AND id=?", arrayOf(owner, chat, id)).use { if (!it.moveToFirst()) null else ChatMessage(id, if (it.isNull(0)) null else it.getLong(0), vault.open("messages/$owner/$chat/$id/body", it.getString(3)), it.getLong(1), it.getInt(2) == 1, !it.isNull(4)) }
 /**
  * moveToFirst's result can be ignored because COUNT(*) always yields one row.
  */
 fun pendingCount(owner: String) = readableDatabase.rawQuery("SELECT COUNT(*) FROM messages WHERE owner=? AND pending IS NOT NULL", arrayOf(owner)).use { it.moveToFirst(); it.getLong(0) }
 fun hasOwnerData(owner: String) = readableDatabase.rawQuery("SELECT 1 FROM messages WHERE owner=? UNION ALL SELECT 1 FROM sealed_records WHERE owner=? LIMIT 1", arrayOf(owner, owner)).use { it.moveToFirst() }
 /**
  * Pending rows (null seq) sort first, then seq and created descending. The newest 300 are then
  * reversed to oldest-first, which puts pending rows at the end. Example: seqs 3, 1 and null are
  * queried as null, 3, 1 and returned as 1, 3, null.
  */
 fun list(owner: String, chat: String): List<ChatMessage> = readableDatabase.rawQuery("SELECT id,seq,created,mine,body,pending FROM messages WHERE owner=? AND chat=? ORDER BY CASE WHEN seq IS NULL THEN 1 ELSE 0 END DESC,seq DESC,created DESC LIMIT 300", arrayOf(owner, chat)).use { buildList { while (it.moveToNext()) add(ChatMessage(it.getString(0), if (!it.isNull(1)) it.getLong(1) else null, vault.open("messages/$owner/$chat/${it.getString(0)}/body", it.getString(4)), it.getLong(2), it.getInt(3)==1, !it.isNull(5))) }.asReversed() }
 /**
  * Uses the same order as list, so any pending message counts as latest ahead of accepted ones.
  */
 fun latest(owner: String, chat: String) = readableDatabase.rawQuery("SELECT id,seq,created,mine,body,pending FROM messages WHERE owner=? AND chat=? ORDER BY CASE WHEN seq IS NULL THEN 1 ELSE 0 END DESC,seq DESC,created DESC LIMIT 1", arrayOf(owner, chat)).use { if (!it.moveToFirst()) null else ChatMessage(it.getString(0), if (it.isNull(1)) null else it.getLong(1), vault.open("messages/$owner/$chat/${it.getString(0)}/body", it.getString(4)), it.getLong(2), it.getInt(3)==1, !it.isNull(5)) }
 /**
  * Returns 0 when no cursor has been stored for the chat.
  */
 fun cursor(owner: String, chat: String) = readableDatabase.rawQuery("SELECT seq FROM cursors WHERE owner=? AND chat=?", arrayOf(owner, chat)).use { if (it.moveToFirst()) it.getLong(0) else 0L }
 /**
  * Returns pairs of id and opened request, oldest first.
  */
 fun pending(owner: String, chat: String): List<Pair<String,String>> = readableDatabase.rawQuery("SELECT id,pending FROM messages WHERE owner=? AND chat=? AND pending IS NOT NULL ORDER BY created ASC", arrayOf(owner, chat)).use { buildList { while (it.moveToNext()) add(it.getString(0) to vault.open("messages/$owner/$chat/${it.getString(0)}/pending", it.getString(1))) } }
 fun pendingChats(owner: String): List<String> = readableDatabase.rawQuery("SELECT DISTINCT chat FROM messages WHERE owner=? AND pending IS NOT NULL", arrayOf(owner)).use { buildList { while (it.moveToNext()) add(it.getString(0)) } }
 /**
  * Throws if the owner already has this id. seq stays null until accepted.
  */
 fun enqueue(owner: String, chat: String, id: String, text: String, request: String) { val values = ContentValues().apply { put("owner", owner); put("chat", chat); put("id", id); put("created", System.currentTimeMillis()); put("mine", 1); put("body", vault.seal("messages/$owner/$chat/$id/body", text)); put("pending", vault.seal("messages/$owner/$chat/$id/pending", request)) }; writableDatabase.insertOrThrow("messages", null, values) }
 /**
  * Matches only rows that are still pending, so once accepted has cleared the column it has no
  * effect.
  */
 fun replacePending(owner: String, chat: String, id: String, request: String) { val values = ContentValues().apply { put("pending", vault.seal("messages/$owner/$chat/$id/pending", request)) }; writableDatabase.update("messages", values, "owner=? AND chat=? AND id=? AND pending IS NOT NULL", arrayOf(owner, chat, id)) }
 /**
  * Sets the server's seq and created and clears pending, whether or not the row was pending.
  */
 fun accepted(owner: String, chat: String, id: String, seq: Long, created: Long) { val values = ContentValues().apply { put("seq", seq); put("created", created); putNull("pending") }; writableDatabase.update("messages", values, "owner=? AND chat=? AND id=?", arrayOf(owner, chat, id)) }
 /**
  * Messages and the cursor are written in one transaction, so the cursor advances only when the
  * whole page is stored.
  */
 fun applyPage(owner: String, chat: String, messages: List<ChatMessage>, nextCursor: Long) {
  val db = writableDatabase
  db.beginTransaction()
  try { messages.forEach { m ->
     db.rawQuery("SELECT chat,body FROM messages WHERE owner=? AND id=?", arrayOf(owner,m.id)).use { if (it.moveToFirst() && (it.getString(0)!=chat || vault.open("messages/$owner/$chat/${m.id}/body", it.getString(1))!=m.text)) throw GeneralSecurityException("Message identity conflict") }
     val values = ContentValues().apply { put("owner", owner); put("chat", chat); put("id", m.id); put("seq", m.seq); put("created", m.createdAt); put("mine", if (m.mine) 1 else 0); put("body", vault.seal("messages/$owner/$chat/${m.id}/body", m.text)); putNull("pending") }
      // The replace overwrites the row, clearing any pending request it had.
      db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
  }; val cursorValues = ContentValues().apply { put("owner", owner); put("chat", chat); put("seq", nextCursor) }; db.insertWithOnConflict("cursors", null, cursorValues, SQLiteDatabase.CONFLICT_REPLACE); db.setTransactionSuccessful() } finally { db.endTransaction() }
 }
 /**
  * Removes the owner's rows from all three tables together, or none if a delete fails.
  */
 fun deleteOwner(owner: String) { val db = writableDatabase; db.beginTransaction(); try { db.delete("messages", "owner=?", arrayOf(owner)); db.delete("cursors", "owner=?", arrayOf(owner)); db.delete("sealed_records", "owner=?", arrayOf(owner)); db.setTransactionSuccessful() } finally { db.endTransaction() } }
}
