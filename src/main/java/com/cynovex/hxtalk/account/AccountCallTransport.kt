/*
 * Keeps a per-account call signaling socket over OkHttp WebSockets and sends call commands and
 * media-ticket requests over the session's HTTP calls. Each socket from open wraps a Link; sync
 * sends one request and reads one reply, and it swaps in a new Link whenever the session's access
 * token changes. command and sync can leave a media ticket in prepared, guarded by preparedGate,
 * and ticket hands it out once if it still matches the owner, the call and a 5,000 ms window.
 * Otherwise ticket asks the server directly.
 */
package com.cynovex.hxtalk.account

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

class AccountCallTransport(
    private val session: AuthSession,
    private val http: AuthHttps,
    private val existingMedia: Boolean = false,
    private val socketFactory: (String, WebSocketListener) -> WebSocket = http::openCallSocket,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) : AccountCallWire {
    // Guards prepared and syncMediaRequest, which command, ticket and every socket's read all
    // touch.
    private val preparedGate = Any()
    private var prepared: Prepared? = null
    private var syncMediaRequest: MediaRequest? = null

    // The identity captured here fixes the owning account and session for the socket's whole life;
    // any later mismatch ends it with a SESSION failure.
    override suspend fun open(): AccountCallSocket {
        val identity = session.callIdentity()
        return object : AccountCallSocket {
            private val gate = Any()
            private val syncMutex = Mutex()

            private var current = Link(identity).apply { start() }
            // A renewal Link that is still connecting, kept here so close() can shut it down
            // mid-renewal.
            private var pending: Link? = null
            private var closed = false
            // fallbackAccess and retryAfter are only touched inside sync under syncMutex; they
            // record the one access token that has already fallen back to the old link.
            private var fallbackAccess: String? = null
            private var retryAfter = Long.MIN_VALUE

            override val changes
                get() = synchronized(gate) { current.changes.takeIf { current.eventsEnabled } }

            // One request/reply round trip: waits for the socket to open, sends a sync and takes
            // the next non-hint message as the reply. The inbox is conflated, so an older unread
            // message is replaced by a newer one.
            private suspend fun read(link: Link): AccountCallSnapshot {
                val started = now()
                link.opened.await()
                requireOwner()
                val media = synchronized(preparedGate) {
                    // syncMediaEnabled starts false, so a link's first sync never asks for media;
                    // only after a reply with sync_media 1 can media_for be sent.
                    syncMediaRequest?.takeIf {
                        link.syncMediaEnabled &&
                            it.account == identity.account && it.session == identity.session
                    }
                }
                val request = JSONObject().put("type", "sync")
                if (media != null) request.put("media_for", media.call)
                check(link.socket?.send(request.toString()) == true) { "Check failed." }
                val value = JSONObject(link.inbox.receive())
                val snapshot = AccountCallContract.snapshot(value, identity.account, identity.session)
                val lastCall = link.lastCall
                link.lastCall = snapshot.call?.id
                // Only the number 1 enables these; true or "1" leaves them off.
                link.eventsEnabled = value.opt("call_events") == 1
                link.syncMediaEnabled = value.opt("sync_media") == 1
                requireOwner()
                // A ticket is accepted only if this read asked for it, the link still allows sync
                // media, and the snapshot's call is the requested one and joinable.
                value.optJSONObject("media_ticket")?.let { wire ->
                    check(
                        media != null && link.syncMediaEnabled &&
                            snapshot.call?.takeIf { it.id == media.call && it.mayJoin(identity.account) } != null,
                    ) { "Check failed." }
                    val token = AccountCallContract.ticket(wire, snapshot.call!!.id)
                    AuthTestProfiles.requireMediaEndpoint(http.origin, token.url, existingMedia)
                    synchronized(preparedGate) {
                        // MediaRequest compares by value, so this store is skipped if command or
                        // ticket cleared or replaced the request during the round trip, or if more
                        // than 5,000 ms passed.
                        if (syncMediaRequest == media && now() >= started && now() - started < 5_000) {
                            prepared = Prepared(identity.account, identity.session, token, started)
                            syncMediaRequest = null
                        }
                    }
                }
                val joinable = snapshot.call?.mayJoin(identity.account) == true
                // Marks only when the call becomes joinable: if the last read already saw call "A"
                // joinable, another joinable "A" is not marked, but a joinable "B" is.
                if (joinable && !(link.lastJoinable && lastCall == snapshot.call?.id)) {
                    CallSetupTiming.mark(
                        CallSetupStage.SIGNAL_SYNC_JOIN_READY,
                        snapshot.call?.id,
                        now() - started,
                    )
                }
                link.lastJoinable = joinable
                return snapshot
            }

            // syncMutex keeps syncs in order, so at most one renewal runs per socket at a time.
            override suspend fun sync(): AccountCallSnapshot = syncMutex.withLock {
                requireOwner()
                val renewed = session.callIdentity()
                // A different account or session closes the whole socket instead of renewing it.
                if (renewed.account != identity.account || renewed.session != identity.session) {
                    authWssMark("call", "context_rejected")
                    close()
                    throw AuthFailure(AuthProblem.SESSION)
                }
                val link = synchronized(gate) {
                    check(!closed) { "Check failed." }
                    current
                }
                if (renewed.access == link.identity.access) {
                    return@withLock read(link)
                }
                // After a failed renewal for this access, keep the current link until retryAfter.
                val recovering = renewed.access == fallbackAccess && now() < retryAfter
                if (recovering) {
                    return@withLock read(link)
                }
                authWssMark("call", "renewal_requested")
                // A new access token gets a new Link; it is registered as pending before start so
                // a concurrent close() also cancels it.
                val replacement = Link(renewed)
                synchronized(gate) {
                    check(!closed) { "Check failed." }
                    pending = replacement
                }
                try {
                    replacement.start()
                    val next = read(replacement)
                    synchronized(gate) {
                        check(!closed) { "Check failed." }
                        pending = null
                        current = replacement
                    }
                    fallbackAccess = null
                    retryAfter = Long.MIN_VALUE
                    // The old link is closed only after the replacement has answered a sync, so a
                    // failed renewal can still fall back to it.
                    link.close()
                    authWssMark("call", "renewal_ready")
                    next
                } catch (error: Exception) {
                    replacement.close()
                    synchronized(gate) {
                        if (pending === replacement) pending = null
                    }
                    authWssMark("call", "renewal_failed")
                    replacement.trace.record(
                        AuthWssPhase.RENEWAL_FAILED,
                        authWssFault(error),
                        (error as? AuthStatus)?.status,
                    )
                    val fatal = setOf(
                        AuthIoKind.TLS,
                        AuthIoKind.HTTP_PROTOCOL,
                        AuthIoKind.CANCELLED_OR_DEADLINE,
                    )
                    // Fallback only for transient faults: a network failure or IOException whose
                    // kind is not TLS, HTTP protocol or cancel/deadline, or an HTTP status of 502,
                    // 503 or 504.
                    val fallback = (
                        error is AuthFailure &&
                            error.problem == AuthProblem.NETWORK &&
                            error.network?.io !in fatal
                        ) ||
                        (
                            error is IOException &&
                                authNetworkDiagnostic("", error, 0L, false).io !in fatal
                        ) ||
                        (error is AuthStatus && error.status in setOf(502, 503, 504))
                    // Each access token gets one fallback: a 503 at t=1000 sets retryAfter to
                    // 6000, syncs before then reuse the old link, and a second failed renewal for
                    // that token after 6000 is thrown.
                    if (!fallback || renewed.access == fallbackAccess) throw error
                    requireOwner()
                    fallbackAccess = renewed.access
                    retryAfter = now() + 5_000
                    val next = read(link)
                    link.trace.record(AuthWssPhase.RENEWAL_FALLBACK)
                    next
                }
            }

            // Marks the socket closed under gate so sync and requireOwner fail their checks
            // afterwards.
            override fun close() = synchronized(gate) {
                closed = true
                current.close()
                pending?.close()
                pending = null
            }

            // Checked before and after each round trip, so a session change or close during a
            // suspend turns into a failure instead of a stale result.
            private fun requireOwner() {
                if (!session.matchesContext(identity.account, identity.session)) {
                    throw AuthFailure(AuthProblem.SESSION)
                }
                synchronized(gate) {
                    check(!closed) { "Check failed." }
                }
            }
        }
    }

    // Sends one call action over HTTP and returns the parsed call; it can also leave a media
    // ticket for accept or a sync media request for an outgoing dial.
    override suspend fun command(
        action: String,
        call: String?,
        targets: List<String>,
        mode: String,
        operation: String,
    ): AccountCall? {
        // Any state change makes an older ticket unavailable; bind every new
        // prepared ticket to the same verified owner that made this request.
        synchronized(preparedGate) {
            prepared = null
            syncMediaRequest = null
        }
        val started = now()
        val expected = session.callIdentity()
        val response = session.callRequest("/command", JSONObject().apply {
            put("action", action)
            put("operation", operation)
            put("mode", mode)
            if (call != null) put("call_id", call)
            if (targets.isNotEmpty()) put("targets", JSONArray(targets))
        })
        // The identity is read again after the request, so a session switch while it was in flight
        // throws instead of binding a ticket to the wrong owner.
        val callIdentity = session.callIdentity()
        if (callIdentity.account != expected.account || callIdentity.session != expected.session) {
            throw AuthFailure(AuthProblem.SESSION)
        }
        val body = AccountCallContract.call(response.optJSONObject("call"), callIdentity.account)
        val wire = response.optJSONObject("media_ticket")
        if (wire != null) {
            // A ticket is only valid in reply to accepting this very call, and only when this
            // account may join it.
            check(
                action == "accept" && body != null &&
                    body.id == call && body.mayJoin(callIdentity.account),
            ) { "Check failed." }
            val token = AccountCallContract.ticket(wire, body!!.id)
            AuthTestProfiles.requireMediaEndpoint(http.origin, token.url, existingMedia)
            // The window starts before the request, so a slow reply of 5,000 ms or more keeps the
            // ticket out of prepared and ticket will fetch a fresh one.
            if (now() >= started && now() - started < 5_000) {
                synchronized(preparedGate) {
                    prepared = Prepared(
                        callIdentity.account,
                        callIdentity.session,
                        token,
                        started,
                    )
                }
            }
        }
        if (
            action == "dial" && body != null && !body.terminal &&
            body.caller == callIdentity.account
        ) {
            synchronized(preparedGate) {
                // The next sync asks the server for this call's media ticket.
                syncMediaRequest = MediaRequest(callIdentity.account, callIdentity.session, body.id)
            }
        }
        return body
    }

    // authUuid runs before timing starts, so a bad call id fails before any mark or cache access.
    override suspend fun ticket(call: String): AccountMediaTicket {
        authUuid(call)
        val started = now()
        CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_TRANSPORT_START, call)
        return runCatching {
            // Taking the prepared ticket clears it and any sync request, so a cached ticket is
            // used at most once.
            val saved = synchronized(preparedGate) {
                syncMediaRequest = null
                prepared.also { prepared = null }
            }
            if (saved != null) {
                val owner = session.callIdentity()
                if (owner.account == saved.account && owner.session == saved.session &&
                    saved.ticket.call == call &&
                    now() >= saved.started &&
                    now() - saved.started < 5_000
                ) {
                    CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_CACHED, call, now() - started)
                    // Returns from ticket directly, so the cached path skips the failure mark
                    // below.
                    return saved.ticket
                }
            }
            CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_AUTH_WAIT, call, now() - started)
            // The stage callback tells waiting for the session lock apart from the start of the
            // HTTP call in the timing marks.
            AccountCallContract.ticket(
                session.callRequest("/$call/token", JSONObject()) { stage ->
                    CallSetupTiming.mark(
                        if (stage == AuthCallRequestStage.LOCKED) {
                            CallSetupStage.MEDIA_TICKET_AUTH_LOCKED
                        } else {
                            CallSetupStage.MEDIA_TICKET_HTTP_START
                        },
                        call,
                        now() - started,
                    )
                },
                call,
            ).also {
                AuthTestProfiles.requireMediaEndpoint(http.origin, it.url, existingMedia)
                CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_HTTP_READY, call, now() - started)
            }
        }.onFailure {
            // Only Exceptions are marked as request failures; every Throwable is still rethrown by
            // getOrThrow.
            if (it is Exception) {
                CallSetupTiming.mark(CallSetupStage.MEDIA_TICKET_REQUEST_FAILED, call, now() - started)
            }
        }.getOrThrow()
    }

    // started is the now() reading taken before the request that produced this ticket, used for
    // the 5,000 ms freshness check.
    private class Prepared(
        val account: String,
        val session: String,
        val ticket: AccountMediaTicket,
        val started: Long,
    )

    // A data class, so equality is by account, session and call, not identity.
    private data class MediaRequest(
        val account: String,
        val session: String,
        val call: String,
    )

    // One WebSocket connection for one access token; read, the listener and close share its
    // channels and flags across threads.
    private inner class Link(val identity: AccountCallIdentity) {
        val trace = AuthWssTrace("call", now)
        val opened = CompletableDeferred<Unit>()
        /**
         * Both channels are conflated: a burst of call_changed hints collapses into one signal,
         * and an unread reply is overwritten by a newer one.
         */
        val inbox = Channel<String>(Channel.CONFLATED)
        val changes = Channel<Unit>(Channel.CONFLATED)
        @Volatile var socket: WebSocket? = null
        val closed = AtomicBoolean(false)
        @Volatile var eventsEnabled = false
        /**
         * syncMediaEnabled and lastJoinable are only used by read, which sync runs one at a time.
         */
        var syncMediaEnabled = false
        @Volatile var lastCall: String? = null
        var lastJoinable = false

        /**
         * A start after close opens nothing.
         */
        fun start() {
            if (closed.get()) return
            socket = socketFactory(
                identity.access,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        trace.record(AuthWssPhase.OPEN, code = response.code)
                        // A link closed before the handshake finished cancels the new socket
                        // instead of waking read.
                        if (closed.get()) webSocket.cancel() else opened.complete(Unit)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        if (closed.get()) return
                        // A message over 16,384 characters closes the whole link, so a pending
                        // read fails instead of parsing it.
                        if (text.length > 16_384) {
                            close()
                            return
                        }
                        val hint = runCatching { JSONObject(text) }.getOrNull()
                        if (hint?.optString("type") == "call_changed") {
                            // A hint carrying anything besides its type is ignored.
                            if (hint.length() == 1) {
                                changes.trySend(Unit)
                                if (eventsEnabled) {
                                    CallSetupTiming.mark(
                                        CallSetupStage.SIGNAL_CHANGE_RECEIVED,
                                        lastCall,
                                    )
                                }
                            }
                        } else {
                            // Any other text, including text that is not JSON, becomes the next
                            // sync reply; JSONObject in read then throws on non-JSON.
                            inbox.trySend(text)
                        }
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        trace.failure(t, response?.code)
                        // An HTTP response code maps to AuthStatus; without one, IOExceptions
                        // become NETWORK failures and everything else a RESPONSE failure.
                        val failure = response?.let { AuthStatus(it.code) }
                            ?: if (t is IOException) {
                                AuthFailure(
                                    AuthProblem.NETWORK,
                                    authNetworkDiagnostic("", t, 0L, false),
                                )
                            } else {
                                AuthFailure(AuthProblem.RESPONSE)
                            }
                        // The same failure reaches a read waiting on opened or on the inbox.
                        opened.completeExceptionally(failure)
                        inbox.close(failure)
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        trace.record(AuthWssPhase.CLOSING, authWssFault(null, code), code)
                        // Echoes the close back to the server and fails pending reads with the
                        // mapped close code.
                        webSocket.close(code, null)
                        inbox.close(closeFailure(code))
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        trace.record(AuthWssPhase.CLOSED, authWssFault(null, code), code)
                        inbox.close(closeFailure(code))
                    }
                },
            )
            // Covers a close() that ran while socketFactory was still returning, when close()
            // found no socket to cancel.
            if (closed.get()) socket?.cancel()
        }

        /**
         * Server close codes 4401, 4403 and 4409 become the matching HTTP statuses, 4400 a
         * RESPONSE failure, and any other code a NETWORK failure.
         */
        private fun closeFailure(code: Int): Exception = when (code) {
            4401 -> AuthStatus(401)
            4403 -> AuthStatus(403)
            4400 -> AuthFailure(AuthProblem.RESPONSE)
            4409 -> AuthStatus(409)
            else -> AuthFailure(AuthProblem.NETWORK)
        }

        /**
         * Cancelling opened and closing the inbox wake any read still waiting on this link with a
         * failure.
         */
        fun close() {
            closed.set(true)
            trace.cancel()
            socket?.cancel()
            opened.cancel()
            inbox.close()
        }
    }
}
