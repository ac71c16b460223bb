package com.cynovex.hxtalk.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.incoming.CallNotice
import com.cynovex.hxtalk.incoming.IncomingContract
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** One page of rows, newest first; through is the newest created time among them. */
data class HistorySlice(val rows: List<HistoryEntry>, val through: Long)

/**
 * Local history of one account at one origin: calls and call notices ("calls"), call-room and
 * direct messages ("messages"), the direct-message outbox and queued read receipts. Each row keeps
 * status, author, people, text, kind and sequence as JSON bytes in its payload. Deleted keys are
 * remembered, so a later import or inbox page never brings them back. Every write that changes a
 * row bumps [changes].
 */
class HistoryDatabase private constructor(
    private val helper: HistoryDatabaseHelper,
    val owner: String,
) {
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    /** Unread rows in calls and in messages. */
    @Synchronized
    fun counts(): Pair<Int, Int> {
        val unread = mutableMapOf<String, Int>()
        helper.readableDatabase.rawQuery("SELECT section, COUNT(*) FROM entries WHERE unread = 1 GROUP BY section", null).use {
            while (it.moveToNext()) unread[it.getString(0)] = it.getInt(1)
        }
        return (unread["calls"] ?: 0) to (unread["messages"] ?: 0)
    }

    /** A call with a notice shows as that notice: its observed-call row gives way to it. */
    @Synchronized
    fun browse(section: String, group: String?, limit: Int): HistorySlice {
        val rows = rows(
            "section = ? AND NOT (event_key LIKE ? AND group_id IN (SELECT group_id FROM entries WHERE event_key LIKE ?))" +
                if (group != null) " AND group_id = ?" else "",
            listOfNotNull(section, "c:%", "n:%", group),
            limit,
        )
        return HistorySlice(rows, rows.maxOfOrNull { it.created } ?: 0L)
    }

    /** Marks the rows of these groups read up to and including [through]. */
    @Synchronized
    fun markRead(section: String, groups: List<String>, through: Long) = write {
        groups.distinct().sumOf { group ->
            helper.writableDatabase.update(
                "entries",
                ContentValues().apply { put("unread", 0) },
                "section = ? AND group_id = ? AND created <= ? AND unread = 1",
                arrayOf(section, group, through.toString()),
            )
        } > 0
    }

    /** Deletes a whole section or one group of it, remembering the keys. */
    @Synchronized
    fun delete(section: String, group: String?) = write {
        val where = "section = ?" + if (group != null) " AND group_id = ?" else ""
        val args = listOfNotNull(section, group).toTypedArray()
        val db = helper.writableDatabase
        db.execSQL("INSERT OR IGNORE INTO deleted(event_key) SELECT event_key FROM entries WHERE $where", args)
        db.delete("entries", where, args) > 0
    }

    /** True when the key is stored or was deleted. */
    @Synchronized
    fun seen(key: String): Boolean =
        rows("event_key = ?", listOf(key)).isNotEmpty() || deleted(key)

    /**
     * Stores one message of a call room or a direct thread. An existing row keeps its created time
     * and read mark, takes the new text and people, and its status only moves forward.
     */
    @Synchronized
    fun message(
        group: String,
        id: String,
        author: String,
        text: String,
        people: List<HistoryPerson>,
        kind: String?,
        sequence: Long,
        created: Long = System.currentTimeMillis(),
        status: String = if (author == owner) "SENT" else "received",
    ) = write { storeMessage(group, id, author, text, people, kind, sequence, created, status) }

    /**
     * Queues a direct message under its operation: the outbox keeps peer, text and phone (an
     * earlier phone stays when none is given), and the thread shows a QUEUED row until the server
     * accepts it.
     */
    @Synchronized
    fun queueDirect(operation: String, peer: HistoryPerson, text: String, phone: String?) = write {
        val saved = outbox(operation)
        helper.writableDatabase.insertWithOnConflict(
            "outbox",
            null,
            ContentValues().apply {
                put("operation", operation)
                put("payload", JSONObject().put("peer", peer.id).put("name", peer.profileName).put("text", text)
                    .put("phone", phone ?: saved?.opt("phone")).toString().toByteArray())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        store(
            HistoryEntry(
                pendingKey(peer.id, operation), "direct:${peer.id}", "messages", System.currentTimeMillis(), false,
                "QUEUED", owner, listOf(HistoryPerson(owner), peer), text, "direct_pending",
            ),
        ) { it.copy(status = "QUEUED", text = text) }
        true
    }

    @Synchronized
    fun pendingPhone(operation: String): String? = outbox(operation)?.opt("phone") as? String

    /** The server accepted the operation: its queued row and outbox entry give way to the message. */
    @Synchronized
    fun completeDirect(
        operation: String,
        id: String,
        peer: HistoryPerson,
        text: String,
        people: List<HistoryPerson>,
        sequence: Long,
        created: Long,
    ) = write {
        helper.writableDatabase.delete("entries", "event_key = ?", arrayOf(pendingKey(peer.id, operation)))
        helper.writableDatabase.delete("outbox", "operation = ?", arrayOf(operation))
        storeMessage("direct:${peer.id}", id, owner, text, people, null, sequence, created, "SENT")
        true
    }

    /** The queued row turns FAILED; the outbox keeps it for a retry. */
    @Synchronized
    fun failedDirect(operation: String) = write {
        val peer = outbox(operation)?.getString("peer") ?: return@write false
        change(pendingKey(peer, operation)) { it.copy(status = "FAILED") }
    }

    /** Drops an operation the server never accepted: its queued row and outbox entry. */
    @Synchronized
    fun pendingDone(operation: String) = write {
        val peer = outbox(operation)?.getString("peer")
        val db = helper.writableDatabase
        val rows = peer?.let { db.delete("entries", "event_key = ?", arrayOf(pendingKey(it, operation))) } ?: 0
        db.delete("outbox", "operation = ?", arrayOf(operation)) + rows > 0
    }

    /** Outbox entries whose queued row is gone (deleted thread or older storage). */
    @Synchronized
    fun legacyPending(): List<Triple<String, HistoryPerson, String>> =
        helper.readableDatabase.query("outbox", arrayOf("operation", "payload"), null, null, null, null, "operation").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to JSONObject(String(c.getBlob(1))) else null }.toList()
        }.filter { (operation, value) -> rows("event_key = ?", listOf(pendingKey(value.getString("peer"), operation))).isEmpty() }
            .map { (operation, value) ->
                Triple(operation, HistoryPerson(value.getString("peer"), value.opt("name") as? String), value.getString("text"))
            }

    /** Server status of an own direct message; it only moves forward. */
    @Synchronized
    fun applyDirectStatus(id: String, status: String) = write {
        rows("section = ? AND event_key LIKE ?", listOf("messages", "m:direct:%:$id"))
            .map { row -> change(row.key) { it.copy(status = DirectMessageStates.merge(it.status, status)) } }
            .any { it }
    }

    /** Queues read receipts; an id already queued or confirmed is not queued again. */
    @Synchronized
    fun queueReads(ids: List<String>) {
        ids.forEach {
            helper.writableDatabase.insertWithOnConflict(
                "metadata", null, ContentValues().apply { put("name", "read:$it"); put("value", "pending") },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
        }
    }

    /** Up to 50 queued read receipts, oldest first. */
    @Synchronized
    fun pendingReads(): List<String> =
        helper.readableDatabase.query("metadata", arrayOf("name"), "name LIKE ? AND value = ?", arrayOf("read:%", "pending"), null, null, "rowid", "50").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0).removePrefix("read:") else null }.toList()
        }

    @Synchronized
    fun readsConfirmed(ids: List<String>) {
        ids.forEach {
            helper.writableDatabase.update("metadata", ContentValues().apply { put("value", "confirmed") }, "name = ?", arrayOf("read:$it"))
        }
    }

    /**
     * Stores missed, rejected, cancelled and reply notices as unread call rows. With [replace], a
     * stored notice takes the new values and keeps its created time and read mark; otherwise it is
     * left as it is.
     */
    @Synchronized
    fun importNotices(notices: List<CallNotice>, replace: Boolean = false) = write {
        IncomingContract.history(notices).sortedWith(ImportNoticesComparator<CallNotice>()).map { notice ->
            val entry = HistoryEntry(
                "n:${notice.id}", notice.call, "calls", notice.created * 1_000L, true, notice.kind, notice.peer,
                listOf(HistoryPerson(owner), HistoryPerson(notice.peer, notice.profileName)), notice.text,
                if (notice.kind in setOf("missed", "cancelled")) "incoming" else "outgoing",
            )
            store(entry) { if (replace) entry.copy(created = it.created, unread = it.unread) else it }
        }.any { it }
    }

    /** Stores an observed account call; a stored call takes the new status and people. */
    @Synchronized
    fun call(call: AccountCall) = write {
        val entry = HistoryEntry(
            "c:${call.id}", call.id, "calls", System.currentTimeMillis(), false, call.status, call.caller,
            call.participants.map { HistoryPerson(it.account, it.displayName) }, null,
            if (call.caller == owner) "outgoing" else "incoming",
        )
        store(entry) { it.copy(status = entry.status, people = entry.people) }
    }

    /** The other person of the direct thread that holds message [id]. */
    @Synchronized
    fun directMessagePeer(id: String): HistoryPerson? =
        rows("section = ? AND event_key LIKE ?", listOf("messages", "m:direct:%:$id"), 1).firstOrNull()?.let { row ->
            val peer = row.group.removePrefix("direct:")
            row.people.find { it.id == peer } ?: HistoryPerson(peer)
        }

    /** Own quick reply to an incoming call: QUEUED until the server confirms it. */
    @Synchronized
    internal fun quickReply(call: String, operation: String, text: String, people: List<HistoryPerson>, confirmed: Boolean) = write {
        val status = if (confirmed) "reply" else "QUEUED"
        store(HistoryEntry("r:$operation", call, "calls", System.currentTimeMillis(), false, status, owner, people, text, "incoming")) {
            it.copy(status = if (it.status == "reply") it.status else status)
        }
    }

    private fun storeMessage(
        group: String, id: String, author: String, text: String, people: List<HistoryPerson>,
        kind: String?, sequence: Long, created: Long, status: String,
    ): Boolean = store(
        HistoryEntry(HistoryPolicy.messageKey(group, author, id), group, "messages", created, author != owner, status, author, people, text, kind ?: "text", sequence),
    ) { it.copy(status = DirectMessageStates.merge(it.status, status), people = people, text = text, sequence = sequence) }

    /**
     * Inserts [entry] unless its key was deleted; a stored row becomes update(stored). Returns true
     * when a row was written.
     */
    private fun store(entry: HistoryEntry, update: (HistoryEntry) -> HistoryEntry): Boolean {
        if (deleted(entry.key)) return false
        val stored = rows("event_key = ?", listOf(entry.key)).firstOrNull()
        val next = stored?.let(update) ?: entry
        if (next == stored) return false
        helper.writableDatabase.insertWithOnConflict(
            "entries",
            null,
            ContentValues().apply {
                put("event_key", next.key)
                put("group_id", next.group)
                put("section", next.section)
                put("created", next.created)
                put("unread", if (next.unread) 1 else 0)
                put("payload", payload(next))
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return true
    }

    private fun change(key: String, update: (HistoryEntry) -> HistoryEntry): Boolean =
        rows("event_key = ?", listOf(key)).firstOrNull()?.let { store(it, update) } ?: false

    /** Runs [block] in one transaction and announces a change when it reports one. */
    private fun write(block: () -> Boolean) {
        val db = helper.writableDatabase
        db.beginTransaction()
        val changed = try {
            block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
        if (changed) revision.update { it + 1 }
    }

    private fun deleted(key: String): Boolean =
        helper.readableDatabase.query("deleted", arrayOf("event_key"), "event_key = ?", arrayOf(key), null, null, null).use { it.moveToFirst() }

    private fun outbox(operation: String): JSONObject? =
        helper.readableDatabase.query("outbox", arrayOf("payload"), "operation = ?", arrayOf(operation), null, null, null).use {
            if (it.moveToFirst()) JSONObject(String(it.getBlob(0))) else null
        }

    private fun rows(where: String, args: List<String>, limit: Int? = null): List<HistoryEntry> =
        helper.readableDatabase.query(
            "entries", arrayOf("event_key", "group_id", "section", "created", "unread", "payload"),
            where, args.toTypedArray(), null, null, "created DESC, event_key DESC", limit?.toString(),
        ).use { c -> generateSequence { if (c.moveToNext()) entry(c) else null }.toList() }

    private fun entry(c: Cursor): HistoryEntry {
        val value = JSONObject(String(c.getBlob(5)))
        val people = value.getJSONArray("people")
        return HistoryEntry(
            key = c.getString(0),
            group = c.getString(1),
            section = c.getString(2),
            created = c.getLong(3),
            unread = c.getInt(4) == 1,
            status = value.getString("status"),
            author = value.getString("author"),
            people = (0 until people.length()).map {
                people.getJSONObject(it).let { person -> HistoryPerson(person.getString("id"), person.opt("name") as? String) }
            },
            text = value.opt("text") as? String,
            kind = value.getString("kind"),
            sequence = value.getLong("sequence"),
        )
    }

    private fun payload(entry: HistoryEntry): ByteArray =
        JSONObject()
            .put("status", entry.status)
            .put("author", entry.author)
            .put("people", JSONArray(entry.people.map { JSONObject().put("id", it.id).put("name", it.profileName) }))
            .put("text", entry.text)
            .put("kind", entry.kind)
            .put("sequence", entry.sequence)
            .toString()
            .toByteArray()

    companion object {
        private val open = mutableMapOf<Triple<Context, String, String>, HistoryDatabase>()

        /** A queued row of a direct message that the server has not accepted yet. */
        private fun pendingKey(peer: String, operation: String) = "q:direct:$peer:$operation"

        /** One shared instance per origin and owner, so every screen and worker sees the same changes. */
        fun get(context: Context, origin: String, owner: String): HistoryDatabase = synchronized(open) {
            val app = context.applicationContext
            open.getOrPut(Triple(app, origin, owner)) {
                val name = MessageDigest.getInstance("SHA-256").digest("$origin|$owner".toByteArray())
                    .joinToString("") { "%02x".format(it) }.take(32)
                HistoryDatabase(HistoryDatabaseHelper(app, "hx_history_$name.db"), owner)
            }
        }
    }
}
