/*
 * Parses and checks the server's JSON for account calls, session snapshots and media tickets, and
 * turns a call into the three invite slots the UI shows. Parsing uses `check`, so data that is
 * present but wrong throws `IllegalStateException`, while missing keys or wrong JSON types throw
 * `JSONException` from org.json. `call` is the shared step: `snapshot` and the slot mapping both
 * rely on the participant rules it enforces.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.ConnectionInput
import com.cynovex.hxtalk.contacts.ParticipantDisplayNames
import com.cynovex.hxtalk.demo.InviteStatus
import com.cynovex.hxtalk.demo.InvitedContact
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.demo.TalkContact
import org.json.JSONException
import org.json.JSONObject

object AccountCallContract {
    @Throws(JSONException::class)
    fun call(value: JSONObject?, self: String): AccountCall? {
        if (value == null) return null
        val array = value.getJSONArray("participants")
        // A call has 2 to 4 participants, self included, so at most 3 others fill the slots.
        check(array.length() in 2..4)
        val participants = (0 until array.length()).map { index ->
            val node = array.getJSONObject(index)
            val state = node.getString("state")
            check(state in setOf("invited", "accepted", "joined", "rejected", "timeout", "leaving", "left"))
            // A JSON null mode stays null; any other value must be HEARING or TEXT.
            val mode = if (node.isNull("mode")) null else node.getString("mode").also {
                check(it in setOf("HEARING", "TEXT"))
            }
            // An accepted or joined participant must have a mode.
            check(state !in setOf("accepted", "joined") || mode != null)
            AccountParticipant(
                authUuid(node.getString("account_id")),
                state,
                mode,
                ParticipantDisplayNames.profile(node.opt("display_name") as? String),
                (node.opt("invited_by") as? String)?.let(::authUuid),
                if (node.has("signal_available")) checkNotNull(node.get("signal_available") as? Boolean) { "Invalid presence" } else null,
                if (node.has("paused")) checkNotNull(node.get("paused") as? Boolean) { "Invalid pause" } else false,
            )
        }
        // Participant accounts must be unique, must include self, and each `invitedBy` must name a
        // participant of the same call.
        check(participants.map { it.account }.distinct().size == participants.size)
        check(participants.any { it.account == self })
        check(participants.all { it.invitedBy == null || participants.any { source -> source.account == it.invitedBy } })
        val caller = authUuid(value.getString("caller"))
        val status = value.getString("status")
        check(participants.any { it.account == caller } && status in setOf("ringing", "accepted", "active", "ended", "rejected", "cancelled", "timeout", "failed"))
        // Each capability flag defaults to false when absent and must be a Boolean when present.
        val canLeave = if (value.has("can_leave")) checkNotNull(value.get("can_leave") as? Boolean) { "Invalid capability" } else false
        val canInvite = if (value.has("can_invite")) checkNotNull(value.get("can_invite") as? Boolean) { "Invalid capability" } else false
        val lateInvites = if (value.has("late_invites")) checkNotNull(value.get("late_invites") as? Boolean) { "Invalid capability" } else false
        return AccountCall(
            authUuid(value.getString("id")),
            caller,
            status,
            participants,
            canLeave,
            canInvite,
            lateInvites,
        )
    }

    @Throws(JSONException::class)
    fun snapshot(value: JSONObject, account: String, session: String): AccountCallSnapshot {
        // The snapshot must belong to the expected account and session; an absent "call" gives a
        // snapshot with a null call.
        check(value.getString("account_id") == account && value.getString("session_id") == session)
        return AccountCallSnapshot(authUuid(account), authUuid(session), call(value.optJSONObject("call"), account))
    }

    @Throws(JSONException::class)
    fun ticket(value: JSONObject, call: String): AccountMediaTicket {
        // The ticket must carry the fixed assurance and the requested call id, and it must expire
        // within 1 to 20 seconds.
        check(value.getString("assurance") == "AUTH_ACCOUNT_CALL" && value.getString("call_id") == call && value.getInt("expires_in") in 1..20)
        val url = value.getString("server_url")
        val token = value.getString("participant_token")
        check(ConnectionInput.validate(url, token) == null)
        // Publishing is allowed unless the ticket says otherwise.
        val canPublish = if (value.has("can_publish")) checkNotNull(value.get("can_publish") as? Boolean) { "Invalid publication gate" } else true
        return AccountMediaTicket(authUuid(call), url, token, canPublish)
    }

    /**
     * With no call or a terminal call, the caller's own selection is returned unchanged.
     */
    fun slots(call: AccountCall?, self: String, selected: List<InvitedContact?>): List<InvitedContact?> {
        if (call == null || call.terminal) return selected
        val contacts = selected.filterNotNull().associateBy { it.contact.id }
        // Other participants who left or are leaving get no slot.
        val participants = call.participants.filter { it.account != self && it.status !in setOf("left", "leaving") }
        return participants.mapIndexed { index, participant ->
            val remembered = contacts[participant.account]?.contact
            // A null mode maps to HEARING, like any value other than TEXT.
            val mode = when (participant.mode) {
                "TEXT" -> ParticipationMode.TEXT
                else -> ParticipationMode.HEARING
            }
            // A known contact keeps its details with the server's mode; an unknown account gets a
            // numbered placeholder.
            val contact = remembered?.copy(mode = mode) ?: TalkContact(participant.account, "Sudionik ${index + 1}", (index + 1).toString(), null, mode)
            InvitedContact(contact, when (participant.status) {
                "accepted" -> InviteStatus.READY
                "joined" -> InviteStatus.READY
                "rejected" -> InviteStatus.DECLINED
                "timeout" -> InviteStatus.UNAVAILABLE
                else -> InviteStatus.WAITING
            })
        } + (0 until (3 - participants.size)).map { null }
    }
}
