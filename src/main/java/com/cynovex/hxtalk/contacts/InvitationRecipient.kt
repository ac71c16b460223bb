package com.cynovex.hxtalk.contacts

/**
 * display is a label; phoneE164 is named for E.164 format.
 */
internal data class InvitationRecipient(
    val display: String,
    val phoneE164: String,
) {
    /** Only a strict E.164 number can be handed to the SMS invitation. */
    val canShowSmsAction: Boolean get() = phoneE164.matches(Regex("\\+[1-9][0-9]{1,14}"))
}
