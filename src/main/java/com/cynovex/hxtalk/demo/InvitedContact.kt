/*
 * Pairs a contact with its current invite status for one slot.
 */
package com.cynovex.hxtalk.demo

data class InvitedContact(val contact: TalkContact, val status: InviteStatus)
