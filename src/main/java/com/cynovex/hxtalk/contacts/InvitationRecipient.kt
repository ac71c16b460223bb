package com.cynovex.hxtalk.contacts

/**
 * display is a label; phoneE164 is named for E.164 format.
 */
internal data class InvitationRecipient(
    val display: String,
    val phoneE164: String,
)
