/*
 * Checks the text room's rules without a server. It covers authTextFrameAllowed and
 * awaitingInvitedSpeaker against a hand-built AccountCall, TextTimeline ordering and receipt
 * states, validText limits, and TextRoomController's retry of queued sends. The controller test
 * runs on a TestCoroutineScheduler with the fake Room answering each posted message through a
 * lambda, so moving the virtual clock drives polls and sends step by step.
 */
package com.cynovex.hxtalk.conversations

import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountParticipant
import com.cynovex.hxtalk.account.authTextFrameAllowed
import com.cynovex.hxtalk.account.awaitingInvitedSpeaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the call's text room rests on: which frames the app takes, message order and receipts, and what a failed send becomes. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TextRoomRulesTest {
    /**
     * Fixed account and room ids, so frames can name members that are or are not in the call.
     */
    private val me = "00000000-0000-4000-8000-000000000001"
    private val ana = "00000000-0000-4000-8000-000000000002"
    private val marko = "00000000-0000-4000-8000-000000000003"
    private val room = "00000000-0000-4000-8000-0000000000c1"

    /**
     * The user always comes first as a joined member; the others are appended after it.
     */
    private fun call(vararg others: AccountParticipant, lateInvites: Boolean = false) =
        AccountCall(room, me, "active", listOf(AccountParticipant(me, "joined", "HEARING")) + others, lateInvites = lateInvites)

    /**
     * A text message frame from author with a fixed id and sequence 1; each extra pair adds or
     * overwrites a field, e.g. kind set to image.
     */
    private fun message(author: String, vararg extra: Pair<String, Any>) = JSONObject().put("type", "message").put("kind", "text")
        .put("author", author).put("id", "00000000-0000-4000-8000-0000000000a1").put("text", "Bok").put("sequence", 1)
        .apply { extra.forEach { (k, v) -> put(k, v) } }

    @Test
    fun onlyTheCallsOwnFramesFromItsMembersAreTaken() {
        val active = call(AccountParticipant(ana, "joined", "TEXT"), AccountParticipant(marko, "invited", null))
        // A joined member's message without a room field is taken, and so is a ready frame that
        // names this room.
        assertTrue(authTextFrameAllowed(active, room, me, message(ana)))
        assertTrue(authTextFrameAllowed(active, room, me, JSONObject().put("type", "ready").put("room", room)))
        // Refused: a message from an invited member who has not joined, a non-text kind, a room
        // field naming another id, a ready frame without a room, and a typing frame.
        listOf(
            message(marko),
            message(ana, "kind" to "image"),
            message(ana, "room" to ana),
            JSONObject().put("type", "ready"),
            JSONObject().put("type", "typing"),
        ).forEach { assertFalse(it.toString(), authTextFrameAllowed(active, room, me, it)) }
        // Passing another room id refuses even a member's message.
        assertFalse(authTextFrameAllowed(active, ana, me, message(ana)))
        // Once the call has ended, even a pong frame is refused.
        assertFalse(authTextFrameAllowed(call().copy(status = "ended"), room, me, JSONObject().put("type", "pong")))
        // A late invitee's first words wait until it joins; a joined member's don't.
        val late = call(AccountParticipant(ana, "joined", "TEXT"), AccountParticipant(marko, "accepted", "TEXT"), lateInvites = true)
        // The accepted member has not joined, so with late invites that member's message waits.
        assertTrue(awaitingInvitedSpeaker(late, room, message(marko, "room" to room)))
        assertFalse(awaitingInvitedSpeaker(late, room, message(ana, "room" to room)))
    }

    @Test
    fun messagesKeepTheServersOrderAndReceiptsOnlyMoveForward() {
        val timeline = TextTimeline(me)
        // receive returns true for new and repeated messages and false for blank text; order
        // follows sequence, not arrival, so a (3) sorts before b (5).
        assertTrue(timeline.receive("b", ana, "drugi", 5, 0))
        assertTrue(timeline.receive("a", ana, "prvi", 3, 0))
        assertTrue(timeline.receive("a", ana, "prvi", 3, 0))
        assertFalse(timeline.receive("c", ana, " \n", 6, 0))
        // The queued message has no server sequence yet, so it sorts after the received ones.
        val mine = timeline.enqueue("moj", 0, SenderPresentation())
        assertEquals(listOf("a", "b", mine.id), timeline.messages.map { it.id })
        // The receipt's sequence 4 places it between a (3) and b (5); while any recipient is still
        // pending, the state is ACCEPTED.
        timeline.receipt(DeliveryReceipt(mine.id, me, mapOf(ana to "pending", marko to "delivered"), 4))
        assertEquals(SendState.ACCEPTED, timeline.messages.single { it.outgoing }.state)
        assertEquals(listOf("a", mine.id, "b"), timeline.messages.map { it.id })
        // Once no recipient is pending, whether delivered or expired, the state becomes DELIVERED.
        timeline.receipt(DeliveryReceipt(mine.id, me, mapOf(ana to "delivered", marko to "expired"), 4))
        assertEquals(SendState.DELIVERED, timeline.messages.single { it.outgoing }.state)
        // A later receipt authored by another user with status member_left leaves the state at
        // DELIVERED.
        timeline.receipt(DeliveryReceipt(mine.id, ana, mapOf(me to "member_left"), 4))
        assertEquals(SendState.DELIVERED, timeline.messages.single { it.outgoing }.state)
        // Refused: whitespace only, a control character, and 4_001 characters; tab and newline are
        // allowed.
        assertFalse("  ".validText() || "a\u0007".validText() || "x".repeat(4_001).validText())
        assertTrue("a\tb\n".validText())
    }

    /** A room whose messages answer as [send] says, through a socket that is ready at once. */
    private class Room(val id: String, val user: String, val send: (JSONObject) -> JSONObject) : TextRoomApi {
        /**
         * Texts posted to any path ending in /messages, in order, including those the send lambda
         * rejects.
         */
        val posted = mutableListOf<String>()
        /**
         * The room as the server returns it: active, with the user as the one accepted, connected
         * member.
         */
        val json: JSONObject = JSONObject().put("id", id).put("status", "active").put("members", JSONArray().put(
            JSONObject().put("user", user).put("invitation", "accepted").put("participating", true).put("connected", true).put("has_place", true)))

        override suspend fun listen(room: String, frame: (String) -> Unit, ended: (Int) -> Unit): WebSocket {
            // The ready frame is delivered before the socket is returned, so the controller sees
            // the room ready at once.
            frame(JSONObject().put("type", "ready").put("room", room).toString())
            // A socket whose calls all succeed and that carries no traffic.
            return object : WebSocket {
                override fun request() = Request.Builder().url("https://localhost/").build()
                override fun queueSize() = 0L
                override fun send(text: String) = true
                override fun send(bytes: ByteString) = true
                override fun close(code: Int, reason: String?) = true
                override fun cancel() = Unit
            }
        }

        override suspend fun refreshBoundRoom(room: String) = JSONObject().put("room", json)

        /**
         * /messages posts go to send, /rooms lists only this room, and any other path returns the
         * room.
         */
        override suspend fun request(method: String, path: String, body: JSONObject?): JSONObject =
            when {
                path.endsWith("/messages") -> { posted += body!!.getString("text"); send(body) }
                path == "/rooms" -> JSONObject().put("rooms", JSONArray().put(json))
                else -> JSONObject().put("room", json)
            }
    }

    @Test
    fun aFailedSendStaysQueuedWhileTheFailureIsPassingAndIsMarkedWhenItIsNot() {
        // Virtual time: the controller's polls and sends run as the test moves the clock.
        val time = TestCoroutineScheduler()
        // StandardTestDispatcher runs nothing until the scheduler moves; the Job lets scope.cancel
        // stop every child at the end.
        val scope = CoroutineScope(StandardTestDispatcher(time) + Job())
        // advanceTimeBy runs only tasks scheduled before the new time, so runCurrent then runs
        // those due exactly at it.
        fun advanceTimeBy(ms: Long) { time.advanceTimeBy(ms); time.runCurrent() }
        var outage = true
        // The text picks the outcome: 410 content_lost, 410 gone, 409 room_closed, 503 while
        // outage holds, and otherwise a receipt pending for the other member.
        val api = Room(room, me) { body ->
            when (body.getString("text")) {
                "izgubljena" -> throw RoomFailure(410, "content_lost")
                "istekla" -> throw RoomFailure(410, "gone")
                "odbijena" -> throw RoomFailure(409, "room_closed")
                else -> if (outage) throw RoomFailure(503, "unavailable") else JSONObject().put("receipt", JSONObject().put("id", body.getString("id"))
                    .put("author", me).put("sequence", 1).put("recipients", JSONArray().put(JSONObject().put("user", ana).put("status", "pending"))))
            }
        }
        // The controller's clock is the scheduler's virtual time.
        val controller = TextRoomController(me, api, scope, { time.currentTime })
        controller.retainForCall()
        controller.selectRoom(room)
        // The room is listed at once and joined, with its socket, at the next poll.
        advanceTimeBy(5_001)
        assertTrue(controller.state.value.online)
        // Each send is accepted locally, and all four queue while the outage notice shows.
        listOf("izgubljena", "istekla", "odbijena", "prolazna").forEach { assertTrue(controller.send(it, SenderPresentation())); time.runCurrent() }
        assertEquals("Poruke se ponovno povezuju…", controller.state.value.notice)
        // Each poll sends what is queued, oldest first, until one fails.
        repeat(4) { advanceTimeBy(5_001) }
        fun state(text: String) = controller.state.value.messages.single { it.text == text }.state
        // content_lost ends as LOST, gone as EXPIRED and room_closed as FAILED, while the 503
        // message stays QUEUED for a retry.
        assertEquals(listOf(SendState.LOST, SendState.EXPIRED, SendState.FAILED, SendState.QUEUED), listOf("izgubljena", "istekla", "odbijena", "prolazna").map(::state))
        outage = false
        advanceTimeBy(5_001)
        assertEquals(SendState.ACCEPTED, state("prolazna"))
        // The first text was posted exactly twice before it ended as LOST.
        assertEquals(2, api.posted.count { it == "izgubljena" })
        // The controller is closed before its scope is cancelled.
        controller.close()
        scope.cancel()
    }
}
