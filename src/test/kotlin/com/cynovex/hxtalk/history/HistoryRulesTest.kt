/*
 * Tests the per-account history database and the direct-message helpers directly, with Robolectric
 * supplying the application context. Each test instance opens a database for a new random owner,
 * so tests do not share rows. Row keys show their kind: m: for accepted messages, q: for queued
 * outbox entries, c: for calls and n: for notices. browse lists a section, optionally for one
 * thread, and counts returns unread calls and unread messages as a pair. Deletions, read marks and
 * status merges must hold when the same data arrives again from the inbox, the call feed or the
 * calls monitor.
 */
package com.cynovex.hxtalk.history

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountParticipant
import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthIoKind
import com.cynovex.hxtalk.account.AuthNetworkDiagnostic
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthRequestKind
import com.cynovex.hxtalk.account.AuthStatus
import com.cynovex.hxtalk.incoming.CallNotice
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the history database and of direct messages that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    /**
     * Random owner and peer ids keep each test's database and thread apart.
     */
    private val owner = UUID.randomUUID().toString()
    private val peer = UUID.randomUUID().toString()
    /**
     * A direct thread is named after the other person's id.
     */
    private val thread = "direct:$peer"
    private val db = HistoryDatabase.get(ApplicationProvider.getApplicationContext<Application>(), "https://auth.test", owner)

    private fun id() = UUID.randomUUID().toString()
    private fun people() = listOf(HistoryPerson(owner), HistoryPerson(peer, "Bob"))
    /**
     * Lists up to 100 rows of a section; a null group lists the whole section across threads.
     */
    private fun rows(group: String? = thread, section: String = "messages") = db.browse(section, group, 100).rows
    /**
     * Builds notice n1 for call-1 from the peer, with times in seconds. Rows show them in
     * milliseconds, so 1_700_000_000 appears as 1_700_000_000_000.
     */
    private fun notice(kind: String, text: String? = null, created: Long = 1_700_000_000L) =
        CallNotice("n1", "call-1", peer, kind, created, created, created + 3600, "Bob", text)

    @Test
    fun messagesAreKeyedByThreadAuthorAndIdAndStoredOnce() {
        val mine = id()
        db.message(thread, mine, owner, "Bok", people(), null, 1)
        // Storing the same message a second time adds no row.
        db.message(thread, mine, owner, "Bok", people(), null, 1)
        val theirs = id()
        db.message(thread, theirs, peer, "Bok i tebi", people(), null, 2)
        // Message keys are m:thread:author:id, one per message.
        assertEquals(listOf("m:$thread:$peer:$theirs", "m:$thread:$owner:$mine").toSet(), rows().map { it.key }.toSet())
        assertTrue(db.seen(HistoryPolicy.messageKey(thread, owner, mine)))
        // Only the other person's message is unread, and it counts in messages.
        assertEquals(0 to 1, db.counts())
        assertEquals(listOf("received"), rows().filter { it.unread }.map { it.status })
        // The peer of a direct message is found from either side's message id.
        assertEquals(peer, db.directMessagePeer(mine)?.id)
        assertEquals("Bob", db.directMessagePeer(theirs)?.profileName)
    }

    @Test
    fun ownMessageStatusOnlyMovesForward() {
        val mine = id()
        db.message(thread, mine, owner, "Bok", people(), null, 1)
        // SENT after DELIVERED is ignored, so a status never moves back.
        db.applyDirectStatus(mine, "DELIVERED")
        db.applyDirectStatus(mine, "SENT")
        assertEquals("DELIVERED", rows().single().status)
        db.applyDirectStatus(mine, "READ")
        db.applyDirectStatus(mine, "DELIVERED")
        // An inbox page that brings the message again keeps its state too.
        db.message(thread, mine, owner, "Bok", people(), null, 1, status = "SENT")
        assertEquals("READ", rows().single().status)
        // merge lets QUEUED replace FAILED, which a retry needs. An unknown status maps to FAILED.
        assertEquals("QUEUED", DirectMessageStates.merge("FAILED", "QUEUED"))
        assertEquals(DirectMessageState.FAILED, DirectMessageStates.state("LOST"))
        // serverId reads the id from the row key, and only in its lowercase form.
        assertEquals(mine, DirectMessageStates.serverId(rows().single()))
        assertNull(DirectMessageStates.serverId(rows().single().copy(key = "m:$thread:$owner:${mine.uppercase()}")))
    }

    @Test
    fun deletedThreadsAndSectionsNeverComeBack() {
        val gone = id()
        db.message(thread, gone, peer, "Obriši me", people(), null, 1)
        db.message("direct:other", id(), "other", "Ostajem", listOf(HistoryPerson(owner), HistoryPerson("other")), null, 1)
        // A notice and a call record for the same call-1 both go into the calls section.
        db.importNotices(listOf(notice("missed")))
        db.call(AccountCall("call-1", peer, "cancelled", listOf(AccountParticipant(peer, "left", null, "Bob"), AccountParticipant(owner, "invited", null))))
        // Deleting a thread and a whole section leaves marks, so the same rows arriving again stay
        // hidden.
        db.delete("messages", thread)
        db.delete("calls", null)
        // The inbox, the call feed and the calls monitor bring the same things again.
        db.message(thread, gone, peer, "Obriši me", people(), null, 1)
        db.importNotices(listOf(notice("missed")), replace = true)
        db.call(AccountCall("call-1", peer, "ended", emptyList()))
        // The deleted message still counts as seen, so it is not treated as new.
        assertTrue(db.seen("m:$thread:$peer:$gone"))
        assertTrue(rows().isEmpty() && rows(null, "calls").isEmpty())
        assertEquals(listOf("Ostajem"), rows(null).map { it.text })
        // Only the other thread's message remains unread.
        assertEquals(0 to 1, db.counts())
    }

    @Test
    fun aCallWithANoticeShowsOnceAsItsNotice() {
        val call = AccountCall("call-1", peer, "ended", listOf(AccountParticipant(peer, "left", null, "Bob"), AccountParticipant(owner, "invited", null)))
        // When the notice for call-1 arrives it replaces the call-1 row, so call-1 shows once, as
        // n:n1, next to call-2.
        db.call(call)
        db.importNotices(listOf(notice("missed")))
        db.call(call.copy(id = "call-2"))
        assertEquals(listOf("c:call-2" to "ended", "n:n1" to "missed"), rows(null, "calls").map { it.key to it.status })
        // A call row from the monitor is read; a missed notice is unread.
        assertEquals(listOf(false, true), rows(null, "calls").map { it.unread })
        assertEquals(1 to 0, db.counts())
    }

    @Test
    fun markingReadClearsRowsUpToTheReadTimeOnly() {
        db.message(thread, id(), peer, "Prva", people(), null, 1, created = 1_000)
        db.message(thread, id(), peer, "Druga", people(), null, 2, created = 2_000)
        db.importNotices(listOf(notice("missed"), notice("incoming").copy(id = "n2")))
        assertEquals(1 to 2, db.counts())
        // Marking up to 1000 clears only the first message; a row created exactly at the read time
        // counts as read.
        db.markRead("messages", listOf(thread), 1_000)
        assertEquals(1 to 1, db.counts())
        db.markRead("messages", listOf(thread), 2_000)
        // Notices are marked by call id, and the read time is in milliseconds to match their
        // stored times.
        db.markRead("calls", listOf("call-1"), 1_700_000_000_000)
        assertEquals(0 to 0, db.counts())
    }

    @Test
    fun noticesAreImportedOnceAndReplacedKeepingTheirReadMark() {
        db.importNotices(listOf(notice("reply", "Zovem kasnije")))
        // Long.MAX_VALUE marks every row of call-1 as read.
        db.markRead("calls", listOf("call-1"), Long.MAX_VALUE)
        // Without replace, an existing notice stays as it was.
        db.importNotices(listOf(notice("reply", "Drugi tekst", created = 1_700_000_100)))
        assertEquals("Zovem kasnije", rows(null, "calls").single().text)
        // With replace the text changes, but created keeps the first import's time and the read
        // mark stays.
        db.importNotices(listOf(notice("reply", "Drugi tekst", created = 1_700_000_100)), replace = true)
        val row = rows(null, "calls").single()
        assertEquals("Drugi tekst" to 1_700_000_000_000L, row.text to row.created)
        assertFalse(row.unread)
        // The notice kind is stored in uppercase as the row type.
        assertEquals("REPLY", row.type)
    }

    @Test
    fun outboxQueuesFailsAndGivesWayToTheAcceptedMessage() {
        val bob = HistoryPerson(peer, "Bob")
        db.queueDirect("op-1", bob, "Bok", "+385916009999")
        // A retry gives no phone: the first one stays for the contact step.
        db.queueDirect("op-1", bob, "Bok", null)
        // A retry without a phone keeps the first phone.
        assertEquals("+385916009999", db.pendingPhone("op-1"))
        val queued = rows().single()
        // Queued rows are keyed q:thread:operation, with status QUEUED and type PENDING.
        assertEquals(Triple("q:$thread:op-1", "QUEUED", "PENDING"), Triple(queued.key, queued.status, queued.type))
        assertEquals("op-1", DirectMessageStates.operation(queued))
        db.failedDirect("op-1")
        // A failure keeps the row and its phone for a later retry.
        assertEquals("FAILED", rows().single().status)
        assertEquals("+385916009999", db.pendingPhone("op-1"))
        val accepted = id()
        // Completion swaps the queued row for the accepted message row with status SENT, and drops
        // the stored phone.
        db.completeDirect("op-1", accepted, bob, "Bok", people(), 7, 5_000)
        assertEquals(listOf("m:$thread:$owner:$accepted" to "SENT"), rows().map { it.key to it.status })
        assertNull(db.pendingPhone("op-1"))
        // A queued message whose thread was deleted stays in the outbox until it is dropped.
        db.queueDirect("op-2", bob, "Još", null)
        db.delete("messages", thread)
        // Deleting the thread does not drop the queued entry; legacyPending returns it until
        // pendingDone is called.
        assertEquals(listOf(Triple("op-2", bob, "Još")), db.legacyPending())
        db.pendingDone("op-2")
        assertTrue(db.legacyPending().isEmpty())
    }

    @Test
    fun readReceiptsAreQueuedOnceSentInBatchesAndConfirmed() {
        // Ids r01 to r60.
        val ids = (1..60).map { "r%02d".format(it) }
        db.queueReads(ids.take(2))
        db.queueReads(ids)
        // An id queued twice is kept once. pendingReads returns at most 50, in queue order.
        assertEquals(ids.take(50), db.pendingReads())
        db.readsConfirmed(ids.take(50))
        db.queueReads(ids.take(3))
        // Confirmed ids queued again do not become pending again.
        assertEquals(ids.drop(50), db.pendingReads())
    }

    @Test
    fun inboxMessagesAndSendRepliesAreChecked() {
        val message = JSONObject().put("id", id()).put("sender", peer).put("recipient", owner).put("text", "Bok")
            .put("created_at", System.currentTimeMillis() / 1000).put("sequence", 3).put("sender_name", "Bob")
        // An inbox message addressed to this owner is stored as received, and its sender is
        // returned.
        assertEquals(HistoryPerson(peer, "Bob"), DirectMessagesApi.archive(db, message))
        assertEquals("received", rows().single().status)
        // Not for this account, from the far future, or with a text that can't be shown: refused.
        listOf(
            JSONObject(message.toString()).put("recipient", id()),
            JSONObject(message.toString()).put("id", id()).put("created_at", System.currentTimeMillis() / 1000 + 3600),
            JSONObject(message.toString()).put("id", id()).put("text", " "),
        ).forEach { bad -> assertThrows(Exception::class.java) { DirectMessagesApi.archive(db, bad) } }
        // The three refused messages stored nothing.
        assertEquals(1, rows().size)
        val reply = JSONObject().put("accepted", true).put("message", JSONObject(message.toString()).put("sender", owner).put("recipient", peer))
        DirectMessagesApi.confirmed(reply, owner, peer, "Bok")
        // confirmed checks the accepted reply against the expected sender, recipient and text; a
        // different text throws.
        assertThrows(IllegalStateException::class.java) { DirectMessagesApi.confirmed(reply, owner, peer, "Bok!") }
        // confirmContact throws when the authorized peer is not the one asked for.
        assertThrows(IllegalStateException::class.java) { DirectMessagesApi.confirmContact(JSONObject().put("authorized", true).put("peer", id()), peer) }
    }

    @Test
    fun workersRetryOnlyPassingFailuresTwice() {
        val network = AuthFailure(AuthProblem.NETWORK, AuthNetworkDiagnostic(AuthRequestKind.OTHER_AUTH, AuthIoKind.CONNECT, 5))
        // 408, 429 and 503 are retried on attempt 1 but not on attempt 2; 400 is never retried.
        assertTrue(listOf(408, 429, 503).all { DirectMessageRecovery.retry(AuthStatus(it), 1) })
        assertFalse(DirectMessageRecovery.retry(AuthStatus(503), 2))
        assertFalse(DirectMessageRecovery.retry(AuthStatus(400), 0))
        // Network failures at connect are retried, while TLS failures and session failures are
        // not.
        assertTrue(DirectMessageRecovery.retry(network, 0))
        assertFalse(DirectMessageRecovery.retry(AuthFailure(AuthProblem.NETWORK, network.network!!.copy(io = AuthIoKind.TLS)), 0))
        assertFalse(DirectMessageRecovery.retry(AuthFailure(AuthProblem.SESSION), 0))
        // A push hint counts only with canonical ids.
        val hint = mapOf("type" to "hx_direct_message_v1", "account_id" to owner, "session_id" to id(), "event_id" to id())
        assertEquals(owner, DirectMessagePushHint.parse(hint)?.account)
        // The same hint with an uppercase event id is refused.
        assertNull(DirectMessagePushHint.parse(hint + ("event_id" to id().uppercase())))
    }
}
