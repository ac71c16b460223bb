/*
 * Invitation delivery: an SMS to one recipient, or a plain share.
 */
package com.cynovex.hxtalk.contacts

internal sealed interface InvitationAction {
    data class Sms(val recipient: String, val message: String) : InvitationAction
    data class Share(val message: String) : InvitationAction
}
