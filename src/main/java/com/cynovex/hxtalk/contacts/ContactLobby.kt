/*
 * Builds a fixed three-slot lobby from the device contact selection. Each selected item whose
 * contact still exists becomes a selected, hearing-mode participant, and any remaining slots are
 * filled with nulls.
 */
package com.cynovex.hxtalk.contacts

import com.cynovex.hxtalk.demo.InviteStatus
import com.cynovex.hxtalk.demo.InvitedContact
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.demo.TalkContact

internal object ContactLobby {
    fun slots(
        state: DeviceContactsState,
    ): List<InvitedContact?> {
        // Throws IllegalArgumentException for more than three selections or a repeated server user
        // id, so the padding count below never goes negative.
        require(
            state.selected.size <= 3 &&
                state.selected.map { it.serverUserId }.distinct().size == state.selected.size,
        )
        val byId = state.contacts.associateBy { it.id }
        // Selections whose contactId matches no contact are dropped, so two surviving out of three
        // gives two entries and one null.
        val selected = state.selected.mapNotNull { item ->
            val contact = byId[item.contactId] ?: return@mapNotNull null
            // Initials are the first letters of up to two words, so "Ana Maria Lopez" gives "AM".
            InvitedContact(
                TalkContact(
                    item.serverUserId,
                    contact.name,
                    contact.name.trim().split(Regex("\\s+")).take(2)
                        .mapNotNull(String::firstOrNull).joinToString(""),
                    null,
                    ParticipationMode.HEARING,
                ),
                InviteStatus.SELECTED,
            )
        }
        // Pad with empty slots up to three participants.
        return selected + List(3 - selected.size) { null }
    }
}
