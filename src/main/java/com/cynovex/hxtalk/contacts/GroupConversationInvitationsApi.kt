/*
 * Declares the suspending call that invites confirmed participants into a room.
 */
package com.cynovex.hxtalk.contacts

interface GroupConversationInvitationsApi {
    suspend fun invite(
        roomId: String,
        participants: ConfirmedInvitees,
    )
}
