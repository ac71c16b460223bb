/*
 * Maps the generic text-room interface onto the current account call. Room REST requests become
 * call text or speech endpoints, and a WebSocket per room sends its frames to captions, speech
 * activity, or the caller's frame handler. Each step rechecks that the call is current, joinable
 * by the identity and matching the session; a failed check becomes a RoomFailure or a 4403 close.
 * socketEpoch lets only the newest socket handle frames and report its end. link keeps that socket
 * so socketRenewalRequired can compare a fresh identity against it.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.conversations.RoomFailure
import com.cynovex.hxtalk.conversations.SonioxVoiceChoice
import com.cynovex.hxtalk.conversations.TextRoomApi
import com.cynovex.hxtalk.speech.SonioxCallSpeech
import com.cynovex.hxtalk.speech.SpeechStop
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** True only when the sender's single participant entry in the joinable call uses text mode. */
internal fun authTypedSpeechEnabled(call: AccountCall?, sender: String): Boolean =
    call != null && call.mayJoin(sender) && call.participants.singleOrNull { it.account == sender }?.mode == "TEXT"

/** Pre-admits a text frame from an invited or accepted peer of a late-invite call. */
internal fun awaitingInvitedSpeaker(call: AccountCall, room: String, json: JSONObject): Boolean =
    call.lateInvites && call.id == room && json.optString("room") == room && when (json.optString("type")) {
        "message" -> json.optString("kind") == "text"
        "transcript" -> json.optString("call_id") == room
        else -> false
    } && json.optString("author").let { author ->
        val person = call.participants.singleOrNull { it.account == author }
        // The author must be a canonical UUID and either absent from the roster or invited or
        // accepted. Callers drop such frames without rejecting or forwarding them.
        runCatching { authUuid(author) }.isSuccess && (person == null || person.status in setOf("invited", "accepted"))
    }

/** Accepts only the text-room frames this client understands. */
internal fun authTextFrameAllowed(call: AccountCall?, room: String, self: String, json: JSONObject): Boolean {
    // No call, a different call, or a self that may not join rejects every frame.
    if (call == null || call.id != room || !call.mayJoin(self)) return false
    // room is optional on most frames but must match when present.
    if (json.has("room") && json.optString("room") != room) return false
    return when (json.optString("type")) {
        "message" -> json.optString("kind") == "text" && call.participants.any {
            it.account == json.optString("author") &&
                it.status in setOf("accepted", "joined", "left", "leaving")
        }
        // A ready frame must name the room explicitly.
        "ready" -> json.optString("room") == room
        "acknowledged", "receipts", "unavailable", "pong" -> true
        else -> false
    }
}

/**
 * Its functions are injectable so tests can supply sockets, archiving and voice choice.
 */
internal class AuthCallTextApi(
    private val session: AuthSession,
    private val http: AuthHttps,
    private val current: () -> AccountCall?,
    private val captions: AuthTranscriptTimeline? = null,
    private val speech: SonioxCallSpeech? = null,
    private val socketFactory: (
        String,
        String,
        WebSocketListener,
    ) -> WebSocket = http::openTextSocket,
    private val archiveCaption: (AccountCall, String, AuthCaption) -> Unit = { _, _, _ -> },
    private val ttsVoice: (String, String) -> SonioxVoiceChoice? = { _, _ -> null },
) : TextRoomApi {
    // The socket from the latest listen, with the identity and room it was opened for and the
    // callback that tears it down.
    private class Link(
        val socket: WebSocket,
        val identity: AccountCallIdentity,
        val room: String,
        val rejected: () -> Unit,
    )

    // Written by listen and read from socket callbacks and socketRenewalRequired, which can run on
    // other threads.
    @Volatile
    private var link: Link? = null
    // Each listen increments this; callbacks compare their captured value with it so stale sockets
    // go quiet.
    private val socketEpoch = AtomicInteger()

    // Returns false for a socket that is not the current link, and true when only the access token
    // has changed. A change of account or session, or a call that is no longer joinable, throws.
    override suspend fun socketRenewalRequired(socket: WebSocket): Boolean {
        val linked = link?.takeIf { it.socket === socket } ?: return false
        return runCatching {
            if (!valid(linked.room, linked.identity)) throw AuthFailure(AuthProblem.SESSION)
            val fresh = session.callIdentity()
            if (fresh.account != linked.identity.account ||
                fresh.session != linked.identity.session ||
                !valid(linked.room, fresh)
            ) throw AuthFailure(AuthProblem.SESSION)
            (fresh.access != linked.identity.access).also {
                if (it) authWssMark("text", "renewal_requested")
            }
        }.getOrElse {
            // && binds tighter than ||, so either a SESSION failure or a 401 or 403 status runs
            // rejected before the error is rethrown.
            if (it is AuthFailure && it.problem == AuthProblem.SESSION ||
                it is AuthStatus && it.status in setOf(401, 403)
            ) linked.rejected()
            throw it
        }
    }

    private fun active(): AccountCall {
        val call = current()
        // Requests need a non-terminal call in accepted or active status; otherwise the result is
        // 409.
        if (call == null || call.terminal || call.status !in setOf("accepted", "active")) {
            throw RoomFailure(409, "call_context_required")
        }
        return call
    }

    private fun valid(call: String, identity: AccountCallIdentity): Boolean {
        // Valid only while the same call is current, the account may join it, and the session
        // still matches.
        val current = current() ?: return false
        return current.id == call && current.mayJoin(identity.account) &&
            session.matchesContext(identity.account, identity.session)
    }

    override suspend fun refreshBoundRoom(room: String): JSONObject = request(
        method = "GET",
        path = "/rooms/$room",
        body = null,
    )

    // Translates room-style method and path pairs into call endpoints; any other pair is refused
    // with 403.
    override suspend fun request(method: String, path: String, body: JSONObject?): JSONObject {
        val call = active()
        val identity = session.callIdentity()
        if (!valid(call.id, identity)) throw RoomFailure(403, "call_context_required")
        return try {
            when {
                // The room list is built from the single text room of the current call.
                method == "GET" && path == "/rooms" -> JSONObject()
                    .put("rooms", JSONArray().put(session.callTextRequest(
                        path = "/${call.id}/text-room",
                        body = JSONObject(),
                    ).getJSONObject("room")))
                // Room fetch, join and heartbeat all go through the same text-room request with an
                // empty body.
                method == "GET" && path == "/rooms/${call.id}" ||
                    method == "POST" && path in setOf(
                        "/rooms/${call.id}/join",
                        "/rooms/${call.id}/heartbeat",
                    ) -> session.callTextRequest(
                        path = "/${call.id}/text-room",
                        body = JSONObject(),
                    )
                // Messages take the speech endpoint only when speech exists and the sender's entry
                // is in TEXT mode; otherwise they go through the plain message path.
                method == "POST" && path == "/rooms/${call.id}/messages" -> {
                    val localSpeech = speech
                    if (localSpeech == null ||
                        !authTypedSpeechEnabled(call, identity.account)) {
                        session.callTextRequest(
                            path = "/${call.id}/messages",
                            body = body ?: JSONObject(),
                        )
                    } else {
                        val id = body!!.getString("id")
                        // The message id is registered with speech before the send.
                        localSpeech.requested(id)
                        val envelope = JSONObject()
                            .put("language", localSpeech.language)
                            .put("message", body)
                        // A voice is added only when one is chosen for this account and call.
                        ttsVoice(identity.account, call.id)?.let {
                            envelope.put("voice", it.id)
                        }
                        http.send(
                            "POST",
                            "/auth/v1/calls/${call.id}/speech/messages",
                            envelope,
                            identity.access,
                        )
                    }
                }
                else -> throw RoomFailure(
                    403,
                    "call_text_only",
                )
            }
        } catch (error: AuthStatus) {
            // Any HTTP status becomes a RoomFailure that keeps the status code.
            throw RoomFailure(error.status, "unavailable")
        } catch (error: AuthFailure) {
            // A session change becomes call_context_changed; other problems pass through
            // unchanged.
            throw if (error.problem == AuthProblem.SESSION) RoomFailure(
                403,
                "call_context_changed",
            ) else {
                error
            }
        }.also {
            // Rechecked after the call returns, so a result that arrives after the context changed
            // is discarded with a 403.
            if (!valid(call.id, identity)) throw RoomFailure(403, "call_context_changed")
        }
    }

    override suspend fun listen(
        room: String,
        frame: (String) -> Unit,
        ended: (Int) -> Unit,
    ): WebSocket {
        val identity = session.callIdentity()
        if (!valid(room, identity)) throw RoomFailure(403, "call_context_required")
        // Opening a new socket stales every earlier one at once.
        val epoch = socketEpoch.incrementAndGet()
        val trace = AuthWssTrace("text")
        // A unique token that ties this connection to the caption timeline and speech activity.
        val linkOwner = Any()
        val captionContext = AuthCaptionContext(room, identity.account, identity.session)
        captions?.connecting(captionContext, linkOwner)
        // Only the newest socket generation reports its end.
        fun disconnected(code: Int) {
            if (epoch != socketEpoch.get()) return
            speech?.activity?.disconnected(linkOwner)
            // Revocation codes. Speech is stopped only when the captions confirm that this link
            // still owns the timeline. 4401 maps to a session change and 4403 to not authorized.
            val revoked = code in setOf(4401, 4403)
            val ownsLink = captions?.disconnected(linkOwner, revoked) == true
            if (ownsLink && revoked) {
                speech?.context(
                    null,
                    hear = false,
                    mic = false,
                    stop = if (code == 4401) {
                        SpeechStop.SESSION_CHANGED
                    } else {
                        SpeechStop.NOT_AUTHORIZED
                    },
                )
            }
            ended(code)
        }
        val opened = socketFactory(
            identity.access,
            room,
            object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                trace.record(AuthWssPhase.OPEN, code = response.code)
                // The context or epoch may have changed while connecting, so a stale open is
                // cancelled instead of used.
                if (!valid(room, identity) || epoch != socketEpoch.get()) {
                    trace.record(AuthWssPhase.CONTEXT_REJECTED, AuthWssFault.CONTEXT)
                    trace.cancel()
                    webSocket.cancel()
                }
                else {
                    // The caption timeline can refuse the link, which cancels the socket as well.
                    if (captions?.opened(captionContext, linkOwner) == false) {
                        trace.record(AuthWssPhase.CONTEXT_REJECTED, AuthWssFault.CONTEXT)
                        trace.cancel()
                        webSocket.cancel()
                    }
                    else authWssMark("text", "ready")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (epoch != socketEpoch.get()) return
                // Parses only while the context is valid and the text is at most 1048576
                // characters; otherwise frameBody is null and the frame falls to rejection.
                val frameBody = if (
                    valid(room, identity) && text.length <= 1048576
                ) {
                    runCatching { JSONObject(text) }.getOrNull()
                } else {
                    null
                }
                val invitedPeer = current()?.let {
                    frameBody?.let { body -> awaitingInvitedSpeaker(it, room, body) }
                } == true
                // Frames from invited peers of late-invite calls are dropped silently.
                if (invitedPeer) return
                // The caption path needs a timeline, a valid context and text of at most 8192
                // characters. It yields true when one of its branches handled the frame.
                val handledCaption = captions?.takeIf { valid(room, identity) &&
                    text.length <= 8192 }?.let { timeline ->
                    frameBody?.takeIf { value ->
                        value.optString("type") == "ready" &&
                            value.optInt("activity") == 1 && speech != null
                    }?.let {
                        // A ready frame offering activity 1, with speech present, is answered with
                        // capabilities and starts activity on this link.
                        webSocket.send("""{"type":"capabilities","activity":1}""")
                        speech?.activity?.connected(linkOwner, room) { frame ->
                            webSocket.send(frame)
                        }
                    }
                    frameBody?.takeIf { value ->
                        value.optString("type") == "activity" && speech != null
                    }?.let { value ->
                        val activityCall = current()
                        // On late-invite calls, an activity frame of up to 8 items is dropped if
                        // any item's author is a canonical UUID not yet joined.
                        if (activityCall != null && activityCall.lateInvites &&
                            value.optString("room") == room) {
                            val items = value.optJSONArray("items")
                            if (items != null && items.length() <= 8 &&
                                (0 until items.length()).any { index ->
                                    val author = items.optJSONObject(index)
                                        ?.optString("author").orEmpty()
                                    runCatching { authUuid(author) }.isSuccess &&
                                        activityCall.participants.none {
                                        it.account == author && it.status == "joined"
                                    }
                                }) return
                        }
                        // An activity frame that speech refuses, or that arrives with no current
                        // call, closes the link as 4403.
                        if (activityCall == null ||
                            speech?.activity?.receive(value, activityCall) != true) {
                            trace.record(
                                AuthWssPhase.FRAME_REJECTED,
                                AuthWssFault.ACTIVITY,
                                4403,
                            )
                            trace.cancel()
                            webSocket.cancel()
                            disconnected(4403)
                        }
                        // Returning true here stops the elvis chain, so the transcript branches
                        // run only for frames that are not activity frames.
                        true
                    } ?: frameBody?.takeIf { value ->
                        value.optString("type") == "transcript"
                    }?.let { transcript ->
                        val currentCall = current() ?: return
                        if (awaitingInvitedSpeaker(currentCall, room, transcript)) return
                        val delivered = timeline.receive(
                            transcript,
                            currentCall,
                            identity.account,
                        )
                        // Invalid closes with 4403, Ignored does nothing, and Accepted archives,
                        // acknowledges and notifies speech.
                        when (delivered) {
                            AuthCaptionDelivery.Invalid -> {
                                trace.record(
                                    AuthWssPhase.FRAME_REJECTED,
                                    AuthWssFault.TRANSCRIPT,
                                    4403,
                                )
                                trace.cancel()
                                webSocket.cancel()
                                disconnected(4403)
                            }
                            AuthCaptionDelivery.Ignored -> Unit
                            is AuthCaptionDelivery.Accepted -> {
                                val caption = delivered.value
                                // Final captions are archived first; if archiving fails the link
                                // ends with 1013 and no acknowledgment is sent.
                                if (caption.final) runCatching {
                                    archiveCaption(currentCall, identity.account, caption)
                                }.onFailure {
                                    disconnected(1013)
                                    webSocket.cancel()
                                    return
                                }
                                // The acknowledgment is sent only after the archive succeeds and
                                // names the author, id and revision.
                                if (caption.final) {
                                    webSocket.send(JSONObject()
                                        .put("type", "transcript_ack")
                                        .put("author", caption.author)
                                        .put("id", caption.id)
                                        .put("revision", caption.revision)
                                        .toString())
                                }
                                speech?.caption(caption.final, caption.id)
                            }
                        }
                        true
                    } ?: frameBody?.takeIf { value ->
                        value.optString("type") == "transcript_acknowledged"
                    }?.let { true }
                } == true
                // The fallback for frames the caption path did not take: it needs a valid context,
                // the size limit, and authTextFrameAllowed, and any exception from the check
                // counts as false.
                if (!handledCaption && valid(room, identity) && text.length <= 1048576 &&
                    runCatching {
                        frameBody != null && authTextFrameAllowed(
                            current(),
                            room,
                            identity.account,
                            frameBody,
                        )
                    }.getOrDefault(false)
                ) {
                    // Speech side effects run under runCatching, so a speech error never stops the
                    // frame from reaching the caller.
                    runCatching {
                        val envelope = JSONObject(text)
                        if (authTypedSpeechEnabled(
                                current(),
                                envelope.optString("author"),
                            )
                        ) {
                            current()?.let { speech?.roster(it) }
                            speech?.received(envelope)
                        }
                    }
                    frame(text)
                }
                else if (!handledCaption) {
                    // The fault is CONTEXT when the call context is gone and TEXT_FRAME when only
                    // the frame was bad.
                    trace.record(
                        AuthWssPhase.FRAME_REJECTED,
                        if (valid(room, identity)) AuthWssFault.TEXT_FRAME else AuthWssFault.CONTEXT,
                        4403,
                    )
                    trace.cancel()
                    webSocket.cancel()
                    disconnected(4403)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (epoch == socketEpoch.get()) {
                    trace.record(AuthWssPhase.CLOSING, authWssFault(null, code), code)
                }
                // Answers the peer's close with the same code, even on stale sockets.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (epoch == socketEpoch.get()) {
                    trace.record(AuthWssPhase.CLOSED, authWssFault(null, code), code)
                    authWssMark("text", "closed", code)
                }
                // Always called; disconnected itself ignores stale epochs.
                disconnected(code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (epoch == socketEpoch.get()) {
                    trace.failure(t, response?.code)
                    authWssMark("text", "failure", response?.code)
                }
                // Maps the handshake status 401 to 4401 and 403 to 4403; every other failure
                // becomes 1013.
                disconnected(when (response?.code) { 401 -> 4401; 403 -> 4403; else -> 1013 })
            }
        });val authorized = object : WebSocket by opened {
            override fun cancel() {
                trace.cancel()
                opened.cancel()
            }

            override fun close(code: Int, reason: String?) =
                trace.cancel().let { opened.close(code, reason) }
        };link = Link(authorized, identity, room) {
            trace.record(AuthWssPhase.CONTEXT_REJECTED, AuthWssFault.CONTEXT, 4401)
            authWssMark("text", "context_rejected")
            disconnected(4401)
            authorized.cancel()
        }
        return authorized
    }
}
