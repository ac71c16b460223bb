package com.cynovex.hxtalk.account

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
        // An author not yet listed passes if it is a UUID; a listed author passes only while
        // invited or accepted.
        runCatching { authUuid(author) }.isSuccess && (person == null || person.status in setOf("invited", "accepted"))
    }

/** Accepts only the text-room frames this client understands. */
internal fun authTextFrameAllowed(call: AccountCall?, room: String, self: String, json: JSONObject): Boolean {
    if (call == null || call.id != room || !call.mayJoin(self)) return false
    // The room field is optional here, but when present it must match.
    if (json.has("room") && json.optString("room") != room) return false
    return when (json.optString("type")) {
        "message" -> json.optString("kind") == "text" && call.participants.any {
            // The author must be a participant whose status is accepted, joined, left or leaving.
            it.account == json.optString("author") &&
                it.status in setOf("accepted", "joined", "left", "leaving")
        }
        // A ready frame must name the room explicitly.
        "ready" -> json.optString("room") == room
        "acknowledged", "receipts", "unavailable", "pong" -> true
        else -> false
    }
}
