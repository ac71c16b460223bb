package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.DeviceContact
import com.cynovex.hxtalk.contacts.InvitationRecipient

// Body of the contact invitation dialog: the contact name, the phone number choices or the
// single number, any error text and the share button.
@Composable
private fun ContactInvitationContent(
    contact: DeviceContact,
    recipients: List<InvitationRecipient>,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
    error: MutableState<Int?>,
    selected: MutableState<String>
) {
    // Capped at 360dp and scrollable so a long list of numbers stays inside the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(contact.name, fontWeight = FontWeight.Bold)
        when {
            recipients.isEmpty() -> Text(stringResource(R.string.contact_invitation_no_number))
            // With one number there is no choice to make, and this branch never writes to
            // selected.
            recipients.size == 1 -> Text(recipients.single().display)
            else -> {
                Text(stringResource(R.string.contact_invitation_choose_number))
                Column(Modifier.selectableGroup()) {
                    // Selection matches on phoneE164, so recipients that share a number would show
                    // as selected together.
                    recipients.forEach { recipient ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = selected.value == recipient.phoneE164,
                                    role = Role.RadioButton,
                                    onClick = {
                                        selected.value = recipient.phoneE164
                                        error.value = null
                                    }
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The row's selectable modifier handles taps, so the radio button
                            // takes none itself; the whole row of at least 48dp is the touch
                            // target and is read as a single radio item.
                            RadioButton(
                                selected = selected.value == recipient.phoneE164,
                                onClick = null
                            )
                            Text(recipient.display, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
        // The error holds a string resource id; null shows no error text.
        error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // The error is cleared first, then onShare runs and the dialog is always dismissed after
        // it.
        TextButton(
            onClick = {
                error.value = null
                onShare()
                onDismiss()
            }
        ) { Text(stringResource(R.string.contact_invitation_share)) }
    }
}
