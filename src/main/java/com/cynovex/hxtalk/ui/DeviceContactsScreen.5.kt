package com.cynovex.hxtalk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.contacts.DeviceContact
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.InvitationRecipient

// Lets the user pick which number of the chosen contact to message or talk to.
@Composable
private fun ContactNumberPickerDialog(controller: DeviceContactsController, choosing: DeviceContact, choosingId: MutableState<String?>, choosingMessage: MutableState<Boolean>, select: (contactId: String, numberKey: String) -> Unit, message: (contactId: String, numberKey: String) -> Unit) { AlertDialog(onDismissRequest = { choosingId.value = null }, confirmButton = { androidx.compose.foundation.layout.Column { Text(if (choosingMessage.value) "Odaberite broj za poruku" else "Odaberite broj za razgovor"); controller.communicationChoices(choosing).forEach { number -> TextButton(onClick = { choosingId.value = null; if (choosingMessage.value) message(choosing.id, number.key) else select(choosing.id, number.key) }) { Text(number.display) } } } }, dismissButton = { TextButton(onClick = { choosingId.value = null }) { Text(HxTalkAccessibilityStrings.CANCEL) } }) }

/**
 * Invitation dialog: the user picks one of the contact's numbers to send an SMS to, or shares the
 * invitation another way. It closes only when the chosen action reports success.
 */
@Composable
private fun ContactInvitationDialog(
    contact: DeviceContact,
    recipients: List<InvitationRecipient>,
    onSms: (String) -> Boolean,
    onShare: () -> Boolean,
    onDismiss: () -> Unit,
) {
    // A number is preselected only when there is exactly one recipient. Keying on the contact and
    // the recipients resets the choice when either changes.
    var selected by remember(contact.id, recipients) { mutableStateOf(recipients.singleOrNull()?.phoneE164) }
    // The error is keyed the same way, so a failure from one contact is not shown for the next.
    var error by remember(contact.id, recipients) { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val number = selected
                if (number != null && onSms(number)) {
                    onDismiss()
                } else {
                    error = DhiR.string.invitation_errorDescription
                }
            }) { Text(DhiStrings.INVITATION_BUTTON_SEND) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(HxTalkAccessibilityStrings.CANCEL) } },
        title = { Text(stringResource(DhiR.string.invitation_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.semantics(mergeDescendants = true) {},
            ) {
                Text(contact.displayName)
                contact.numbers.forEachIndexed { index, number ->
                    val recipient = recipients.firstOrNull {
                        // A recipient must match both label and number. A row without a match is
                        // listed but cannot be chosen.
                        it.label == number.label && it.phoneE164 == number.key
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .semantics {
                                role = Role.RadioButton
                                this.selected = selected == recipient?.phoneE164
                                // The same condition drives clickable below, so the accessibility
                                // state and touch behaviour agree.
                                if (recipient == null || !recipient.canShowSmsAction) disabled()
                            }
                            .clickable(enabled = recipient?.canShowSmsAction == true) {
                                // Selection is stored by phone number, so rows sharing a phoneE164
                                // are selected together.
                                recipient?.phoneE164?.let { selected = it }
                            }
                            .padding(vertical = metrics().normal.dp),
                    ) {
                        // onClick is null so the whole row is the single touch target; the button
                        // only shows state.
                        RadioButton(
                            selected = selected == recipient?.phoneE164,
                            onClick = null,
                            enabled = recipient?.canShowSmsAction == true,
                        )
                        Column {
                            Text(number.displayLabel)
                            Text(number.display)
                        }
                    }
                }
                // The contact's numbers are still listed here, all disabled.
                if (recipients.isEmpty()) {
                    Text(
                        text = stringResource(DhiR.string.invitation_noPhoneNumbers),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The live region makes screen readers announce a failed send or share as soon as
                // it appears.
                error?.let {
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = stringResource(it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
                    )
                }
                Spacer(Modifier.size(8.dp))
                Text(
                    text = stringResource(DhiR.string.invitation_message) + "\n\n" + stringResource(DhiR.string.invitation_appInfo),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Sharing does not depend on the selected number, and a failure sets the same
                // error as SMS.
                TextButton(onClick = {
                    if (onShare()) {
                        onDismiss()
                    } else {
                        error = DhiR.string.invitation_errorDescription
                    }
                }) { Text(DhiStrings.INVITATION_BUTTON_SHARE) }
            }
        },
    )
}
