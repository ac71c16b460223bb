/*
 * Checks the rules that account calls rest on. AccountCallContract turns server JSON into calls
 * and media tickets, and the test also covers ringback, invite blocking, preparation phases, the
 * credit monitor, and AccountCalling run against an in-class fake server. The builders member,
 * wire and call make one valid case around fixed ids, so each rejected variant changes a single
 * field. Coroutine tests run on runTest's virtual clock, so advanceTimeBy and runCurrent fix
 * exactly which polls and reactions have happened before each assertion. Server holds one mutable
 * call that tests rewrite between clock advances to move AccountCalling through ringing, answer,
 * end and a failed ticket.
 */
package com.cynovex.hxtalk.call

import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountCallContract
import com.cynovex.hxtalk.account.AccountCallSnapshot
import com.cynovex.hxtalk.account.AccountCallSocket
import com.cynovex.hxtalk.account.AccountCallWire
import com.cynovex.hxtalk.account.AccountCalling
import com.cynovex.hxtalk.account.AccountCallingState
import com.cynovex.hxtalk.account.AccountInviteBlock
import com.cynovex.hxtalk.account.AccountMediaTicket
import com.cynovex.hxtalk.account.AccountParticipant
import com.cynovex.hxtalk.account.AccountRingbackPolicy
import com.cynovex.hxtalk.account.AuthStatus
import com.cynovex.hxtalk.account.AuthTestProfiles
import com.cynovex.hxtalk.account.accountInviteBlock
import com.cynovex.hxtalk.ui.CallPreparationPhase
import com.cynovex.hxtalk.ui.CallPreparationPolicy
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules account calls rest on: the server's answers the app accepts, and its call, invite, preparation and credit rules. */
// Under Robolectric: its coroutines reach Dispatchers.Main, which outside the sandbox would load
// Android classes into the test JVM itself and break the Robolectric tests that run after it.
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class CallRulesTest {
    /**
     * Fixed ids of one shape. me is the signed-in account and the caller in every built call, ana
     * and marko are callees, and id is the call's own id, also reused as a fourth participant in
     * the capacity case.
     */
    private val me = "00000000-0000-4000-8000-000000000001"
    private val ana = "00000000-0000-4000-8000-000000000002"
    private val marko = "00000000-0000-4000-8000-000000000003"
    private val id = "00000000-0000-4000-8000-0000000000c1"

    /**
     * A participant as the server sends it. mode defaults to HEARING only for accepted or joined
     * states and is left out otherwise, so passing mode = null for an accepted member gives one of
     * the rejected cases.
     */
    private fun member(account: String, state: String, mode: String? = if (state in setOf("accepted", "joined")) "HEARING" else null) =
        JSONObject().put("account_id", account).put("state", state).apply { mode?.let { put("mode", it) } }

    /**
     * Every wire call has id as its id and me as its caller; tests add or replace other fields
     * with put.
     */
    private fun wire(status: String, vararg members: JSONObject) =
        JSONObject().put("id", id).put("caller", me).put("status", status).put("participants", JSONArray(members.toList()))

    /**
     * An already-parsed call with canInvite true, for the policies that take AccountCall rather
     * than JSON.
     */
    private fun call(status: String, vararg members: AccountParticipant) = AccountCall(id, me, status, members.toList(), canInvite = true)

    @Test
    fun callsFromTheServerAreRefusedUnlessTheyKeepTheContract() {
        // The one valid case: a ringing call that me has accepted, with one invited callee. It is
        // incoming for ana, me may not join it, and it is not terminal.
        val ringing = AccountCallContract.call(wire("ringing", member(me, "accepted"), member(ana, "invited")), me)!!
        assertTrue(ringing.incoming(ana) && !ringing.mayJoin(me) && !ringing.terminal)
        // Each variant differs from the valid ring and must throw: no callee, an accepted member
        // without mode, the caller absent from participants, invited_by naming someone other than
        // the caller, a member in state busy, status paused, and a string can_leave.
        listOf(
            wire("ringing", member(me, "accepted")),
            wire("ringing", member(me, "accepted"), member(ana, "accepted", mode = null)),
            wire("ringing", member(ana, "accepted"), member(marko, "invited")),
            wire("ringing", member(me, "accepted"), member(ana, "invited").put("invited_by", marko)),
            wire("ringing", member(me, "accepted"), member(ana, "busy")),
            wire("paused", member(me, "accepted"), member(ana, "invited")),
            wire("ringing", member(me, "accepted"), member(ana, "invited")).put("can_leave", "yes"),
        ).forEach { bad -> assertThrows(Exception::class.java) { AccountCallContract.call(bad, me) } }
    }

    @Test
    fun mediaTicketsAreRefusedForAnotherCallAnExpiryOutOfRangeOrAnotherMediaServer() {
        // A valid ticket for call id: account-call assurance, expires_in 20, the internet
        // profile's media URL and a token. can_publish is absent, yet the parsed ticket reports
        // canPublish true.
        fun ticket() = JSONObject().put("assurance", "AUTH_ACCOUNT_CALL").put("call_id", id).put("expires_in", 20)
            .put("server_url", AuthTestProfiles.INTERNET_LIVEKIT_URL).put("participant_token", "token")
        assertTrue(AccountCallContract.ticket(ticket(), id).canPublish)
        // expires_in 20 passes while 21 and 0 throw. Another call id, another assurance, another
        // server URL and a string can_publish also throw.
        listOf(
            ticket().put("call_id", ana), ticket().put("expires_in", 21), ticket().put("expires_in", 0),
            ticket().put("assurance", "ADMIN_PROVISIONED_STAGING_ONLY"), ticket().put("server_url", "ws://rtc-pilot.voice.example"),
            ticket().put("can_publish", "no"),
        ).forEach { bad -> assertThrows(Exception::class.java) { AccountCallContract.ticket(bad, id) } }
        // Returns for the profile's own origin and media URL pair, and throws
        // IllegalStateException for a different media URL on that origin.
        AuthTestProfiles.requireMediaEndpoint(AuthTestProfiles.INTERNET_ORIGIN, AuthTestProfiles.INTERNET_LIVEKIT_URL)
        assertThrows(IllegalStateException::class.java) {
            AuthTestProfiles.requireMediaEndpoint(AuthTestProfiles.INTERNET_ORIGIN, "wss://media.example")
        }
    }

    @Test
    fun ringbackPlaysOnlyWhileAHearingCallerWaitsForTheFirstAnswer() {
        // A three-way ring in which only me has accepted.
        val ringing = call("ringing", AccountParticipant(me, "accepted", "HEARING"), AccountParticipant(ana, "invited", null), AccountParticipant(marko, "invited", null))
        // Only one case is true: me asking in HEARING mode while online. TEXT mode, offline, or
        // asking as the invited ana each give false.
        assertTrue(AccountRingbackPolicy.wanted(ringing, me, "HEARING", online = true))
        assertFalse(AccountRingbackPolicy.wanted(ringing, me, "TEXT", online = true))
        assertFalse(AccountRingbackPolicy.wanted(ringing, me, "HEARING", online = false))
        assertFalse(AccountRingbackPolicy.wanted(ringing, ana, "HEARING", online = true))
        // Once one callee accepts, ringback stops, even though marko is still invited and the
        // status stays ringing.
        val answered = call("ringing", AccountParticipant(me, "accepted", "HEARING"), AccountParticipant(ana, "accepted", "HEARING"), AccountParticipant(marko, "invited", null))
        assertFalse(AccountRingbackPolicy.wanted(answered, me, "HEARING", online = true))
    }

    @Test
    fun invitesAreBlockedInTheOrderTheUserIsTold() {
        // The base state is online with a held call; each case below changes one input from it.
        fun state(call: AccountCall) = AccountCallingState(online = true, call = call, held = true)
        val active = call("active", AccountParticipant(me, "joined", "HEARING"), AccountParticipant(ana, "joined", "HEARING"))
        // In an active call with both members joined, an id not yet in the call has no block.
        assertNull(accountInviteBlock(state(active), me, marko))
        // Each later case breaks one condition of the open case and expects its own block: target
        // already present, a plain name as target, an invite in flight, no held call, me only
        // accepted, status accepted, and capacity.
        assertEquals(AccountInviteBlock.ALREADY_PRESENT, accountInviteBlock(state(active), me, ana))
        assertEquals(AccountInviteBlock.INVALID_TARGET, accountInviteBlock(state(active), me, "Ana"))
        assertEquals(AccountInviteBlock.PENDING, accountInviteBlock(state(active).copy(inviting = true), me, marko))
        assertEquals(AccountInviteBlock.NO_CALL, accountInviteBlock(state(active).copy(held = false), me, marko))
        // me has accepted but not joined, so inviting is blocked as MEMBERSHIP even though ana has
        // joined.
        val joining = call("active", AccountParticipant(me, "accepted", "HEARING"), AccountParticipant(ana, "joined", "HEARING"))
        assertEquals(AccountInviteBlock.MEMBERSHIP, accountInviteBlock(state(joining), me, marko))
        assertEquals(AccountInviteBlock.UNAVAILABLE, accountInviteBlock(state(active.copy(status = "accepted")), me, marko))
        // Four joined participants with canInvite false give CAPACITY for an unused id.
        val full = call("active", *listOf(me, ana, marko, id).map { AccountParticipant(it, "joined", "HEARING") }.toTypedArray())
        assertEquals(AccountInviteBlock.CAPACITY, accountInviteBlock(state(full.copy(canInvite = false)), me, "00000000-0000-4000-8000-000000000009"))
    }

    @Test
    fun preparationShowsUntilTheMediaIsReadyAndNeverComesBack() {
        // A held, online, accepted two-person call that both members have accepted.
        val state = AccountCallingState(online = true, held = true,
            call = call("accepted", AccountParticipant(me, "accepted", "HEARING"), AccountParticipant(ana, "accepted", "HEARING")))
        val connecting = CallState(status = ConnectionStatus.CONNECTING)
        val ready = CallState(status = ConnectionStatus.CONNECTED, microphoneEnabled = true)
        // The phase only moves forward. WAITING becomes SHOWING once the call is accepted and
        // media is connecting. SHOWING holds until media is CONNECTED with the microphone on, or
        // until a problem is set. FINISHED stays FINISHED even when media is back at connecting.
        assertEquals(CallPreparationPhase.SHOWING, CallPreparationPolicy.next(CallPreparationPhase.WAITING, state, me, connecting))
        assertEquals(CallPreparationPhase.SHOWING, CallPreparationPolicy.next(CallPreparationPhase.SHOWING, state, me, ready.copy(microphoneEnabled = false)))
        assertEquals(CallPreparationPhase.FINISHED, CallPreparationPolicy.next(CallPreparationPhase.SHOWING, state, me, ready))
        assertEquals(CallPreparationPhase.FINISHED, CallPreparationPolicy.next(CallPreparationPhase.SHOWING, state.copy(problem = "x"), me, connecting))
        assertEquals(CallPreparationPhase.FINISHED, CallPreparationPolicy.next(CallPreparationPhase.FINISHED, state, me, connecting))
        // While the call still rings, WAITING stays WAITING.
        assertEquals(CallPreparationPhase.WAITING, CallPreparationPolicy.next(CallPreparationPhase.WAITING, state.copy(call = state.call!!.copy(status = "ringing")), me, connecting))
    }

    @Test
    fun theCreditMonitorPausesPublicationAndSoundsTheAlertOncePerExhaustion() = runTest {
        // Starts from a hearing, media-connected call with own-session usefulness active, and a
        // wallet neither paused nor disabled.
        val contexts = MutableStateFlow(CreditCallContext(me, id, hearing = true, mediaConnected = true, ownSessionUsefulnessActive = true))
        val wallets = MutableStateFlow(CreditWalletState(me, paused = false, disabled = false))
        val bound = mutableListOf<String?>()
        val published = mutableListOf<Boolean>()
        var refreshes = 0
        var alerts = 0
        // The callbacks record, in order of arrival, the account bound, each wallet refresh, each
        // publication setting and each alert.
        CreditCallMonitor(backgroundScope, contexts, wallets, { bound += it }, { refreshes++ }, { published += it }, { alerts++ })
        // After 4.1 s of virtual time, the account has been bound once and the wallet refreshed
        // three times.
        advanceTimeBy(4_100)
        assertEquals(listOf<String?>(me), bound)
        assertEquals(3, refreshes)
        // Pausing, then also disabling, leaves publication set false then true, with a single
        // alert.
        wallets.value = CreditWalletState(me, paused = true, disabled = false)
        runCurrent()
        wallets.value = CreditWalletState(me, paused = true, disabled = true)
        runCurrent()
        assertEquals(listOf(false, true) to 1, published to alerts)
        // A pause after an unpause counts as a new exhaustion: two more publication settings and a
        // second alert.
        wallets.value = CreditWalletState(me, paused = false, disabled = false)
        runCurrent()
        wallets.value = CreditWalletState(me, paused = true, disabled = false)
        runCurrent()
        assertEquals(listOf(false, true, false, true) to 2, published to alerts)
        // With a new session that is not hearing, and then media disconnected, a further pause
        // adds no alert.
        contexts.value = contexts.value.copy(hearing = false, sessionId = "00000000-0000-4000-8000-0000000000c2")
        wallets.value = CreditWalletState(me, paused = false, disabled = false)
        runCurrent()
        wallets.value = CreditWalletState(me, paused = true, disabled = false)
        contexts.value = contexts.value.copy(mediaConnected = false)
        runCurrent()
        // The refresh count is kept here so that the 10 s advance can show polling has stopped.
        val polled = refreshes
        advanceTimeBy(10_000)
        assertEquals(2 to polled, alerts to refreshes)
    }

    /** The server's side for [AccountCalling]: one call, as a fake of the command, socket and ticket requests. */
    private inner class Server : AccountCallWire {
        /**
         * The current call, returned by sync and by every command; tests set it directly to move
         * the call through its states.
         */
        var call: AccountCall? = null
        /**
         * When set, ticket throws this instead of returning a ticket.
         */
        var ticketFailure: Exception? = null
        /**
         * Each open gives a socket whose sync reports me, a constant second id and whatever call
         * is current at that moment.
         */
        override suspend fun open() = object : AccountCallSocket {
            override suspend fun sync() = AccountCallSnapshot(me, "00000000-0000-4000-8000-0000000000e1", call)
            override fun close() = Unit
        }
        /**
         * Only dial changes the call, making a ringing call with me accepted in the given mode and
         * every target invited. Other actions return the current call unchanged.
         */
        override suspend fun command(action: String, call: String?, targets: List<String>, mode: String, operation: String): AccountCall? {
            if (action == "dial") this.call = call("ringing", AccountParticipant(me, "accepted", mode), *targets.map { AccountParticipant(it, "invited", null) }.toTypedArray())
            return this.call
        }
        /**
         * Otherwise returns a ticket for the requested call on the fixed URL that the test later
         * expects in media.
         */
        override suspend fun ticket(call: String) = ticketFailure?.let { throw it } ?: AccountMediaTicket(call, "wss://rtc.example", "token")
    }

    @Test
    fun aDialedCallGetsMediaOnlyOnceAnsweredAndAFailedTicketFailsTheAttempt() = runTest {
        val server = Server()
        // The last lambda reads runTest's virtual time, so time inside AccountCalling follows
        // advanceTimeBy.
        val calling = AccountCalling(server, backgroundScope, { me }, {}, { currentTime })
        // Becoming visible brings it online after one scheduler pass.
        calling.visible(true)
        runCurrent()
        assertTrue(calling.state.value.online)
        // Dialing only oneself must not reach the handler, which throws if called.
        calling.begin(listOf(me), null, "HEARING") { error("a call to oneself is refused") }
        var managed: ManagedCall? = null
        calling.begin(listOf(ana), null, "HEARING") { managed = it; true }
        val media = mutableListOf<String>()
        // run reports each media URL it connects to through the lambda. It runs in the background
        // inside runCatching, so its outcome can be awaited after the call ends.
        val attempt = backgroundScope.async { runCatching { managed!!.run { url, _ -> media += url } } }
        advanceTimeBy(1_000)
        // While ana is only invited, ringback is on and no media URL has been requested.
        assertTrue(managed!!.outgoingRingback.value && media.isEmpty())
        // Once the server reports both members accepted, within 3 s the ticket's URL reaches media
        // and ringback stops.
        server.call = call("accepted", AccountParticipant(me, "accepted", "HEARING"), AccountParticipant(ana, "accepted", "HEARING"))
        advanceTimeBy(3_000)
        assertEquals(listOf("wss://rtc.example"), media)
        assertFalse(managed!!.outgoingRingback.value)
        // Ending the call on the server lets run return successfully.
        server.call = server.call!!.copy(status = "ended")
        advanceTimeBy(3_000)
        assertTrue(attempt.await().isSuccess)
        managed!!.end()
        advanceTimeBy(3_000)

        // The second attempt: every ticket request now throws AuthStatus(409).
        server.ticketFailure = AuthStatus(409)
        calling.begin(listOf(ana), null, "HEARING") { managed = it; true }
        val failing = backgroundScope.async { runCatching { managed!!.run { url, _ -> media += url } } }
        advanceTimeBy(1_000)
        server.call = call("accepted", AccountParticipant(me, "accepted", "HEARING"), AccountParticipant(ana, "accepted", "HEARING"))
        advanceTimeBy(3_000)
        // The attempt fails, lastFailure records phase MEDIA_TICKET with status 409, and media
        // still holds only the first attempt's URL.
        assertTrue(failing.await().isFailure)
        assertEquals("MEDIA_TICKET" to 409, calling.state.value.lastFailure!!.let { it.phase to it.httpStatus })
        assertEquals(1, media.size)
    }
}
