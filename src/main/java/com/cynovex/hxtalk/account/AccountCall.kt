/*
 * Models one call from the viewpoint of a given account, deciding whether the call has ended,
 * whether it is ringing for that account, whether the account may join, and who invited it. Each
 * check finds the account's own entry in participants by matching the self argument.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.contacts.ParticipantDisplayNames

data class AccountCall(
    val id: String,
    val caller: String,
    val status: String,
    val participants: List<AccountParticipant>,
    val canLeave: Boolean = false,
    val canInvite: Boolean = false,
    val lateInvites: Boolean = false,
) {
    /**
     * Falls back to caller when self is not listed or its entry has no invitedBy.
     */
    fun inviter(self: String): String =
        participants.firstOrNull { it.account == self }?.invitedBy ?: caller

    val terminal: Boolean
        get() = status in setOf("ended", "rejected", "cancelled", "timeout", "failed")

    fun incoming(self: String): Boolean {
        if (terminal || caller == self) return false
        // singleOrNull yields null when self is absent or listed twice, so either case counts as
        // not incoming.
        return participants.singleOrNull { it.account == self }?.status == "invited"
    }

    fun mayJoin(self: String): Boolean {
        if (terminal) return false
        // Only accepted or active calls qualify, e.g. an active call where self is still "invited"
        // returns false.
        if (status !in setOf("accepted", "active")) return false
        val participant = participants.singleOrNull { it.account == self }?.status
        return participant == "accepted" || participant == "joined"
    }

    /** Maps each participant's account to the name shown for it, with a numbered fallback. */
    fun displayNames(
        self: String,
        selfName: String,
        local: Map<String, String>,
        allowedPhones: Map<String, String> = emptyMap(),
    ): Map<String, String> =
        participants.mapIndexed { i, p ->
            p.account to ParticipantDisplayNames.resolve(
                id = p.account,
                local = local,
                profile = p.displayName,
                allowedPhone = allowedPhones[p.account],
                fallback = "Sudionik ${i + 1}",
                phoneAllowed = allowedPhones.containsKey(p.account),
                self = self,
                selfName = selfName,
            )
        }.toMap()
}
