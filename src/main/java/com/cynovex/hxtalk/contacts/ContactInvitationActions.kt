/*
 * Builds invitation recipients from a contact's numbers that normalize to E.164, kept once per
 * E.164 value. sms and share return false without launching when the message is blank or the
 * recipient is malformed; otherwise they return the launcher's result.
 */
package com.cynovex.hxtalk.contacts

internal class ContactInvitationActions(
    private val message: String?,
    private val launch: (InvitationAction) -> Boolean,
) {
    fun sms(recipient: String): Boolean = phone.matches(recipient) && !message.isNullOrBlank() &&
        launch(InvitationAction.Sms(recipient, message))

    fun share(): Boolean = !message.isNullOrBlank() && launch(InvitationAction.Share(message))

    companion object {
        // E.164 format: '+' followed by up to 15 digits, no leading zero.
        private val phone = Regex("\\+[1-9][0-9]{1,14}")

        fun recipients(contact: DeviceContact, normalize: (ContactNumber) -> String?): List<InvitationRecipient> =
            contact.numbers.mapNotNull { number ->
                normalize(number)?.takeIf(phone::matches)?.let { InvitationRecipient(number.display, it) }
            }.distinctBy(InvitationRecipient::phoneE164)
    }
}
