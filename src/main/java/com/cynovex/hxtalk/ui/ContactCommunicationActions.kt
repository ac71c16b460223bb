/*
 * Shows call, message and remove actions for a contact, with removal behind a confirmation dialog.
 * The dialog closes only when onRemove returns true. A false result keeps it open and switches its
 * text to a failure message naming the contact.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.cynovex.hxtalk.R

@Composable
fun ContactCommunicationActions(
    name: String,
    onCall: () -> Unit,
    onMessage: () -> Unit,
    onRemove: () -> Boolean,
    callEnabled: Boolean = true,
    messageEnabled: Boolean = true,
    deleteEnabled: Boolean = true
) {
    var confirming by remember { mutableStateOf(false) }
    // Set when onRemove returns false. The delete action clears it before reopening, so each new
    // dialog starts with the normal detail text.
    var failed by remember { mutableStateOf(false) }
    CommunicationActions(
        onCall = onCall,
        onMessage = onMessage,
        onDelete = { failed = false; confirming = true },
        callEnabled = callEnabled,
        messageEnabled = messageEnabled,
        deleteEnabled = deleteEnabled,
        layout = CommunicationActionLayout.SPREAD,
        deleteDescription = stringResource(R.string.contact_remove_action)
    )
    // The confirm button follows deleteEnabled, so removal is blocked if that flag turns false
    // while the dialog is open. Dismissing or pressing no never calls onRemove.
    if (confirming) AlertDialog(
        onDismissRequest = { confirming = false },
        confirmButton = { TextButton(onClick = { if (onRemove()) confirming = false else failed = true }, enabled = deleteEnabled) { Text(stringResource(R.string.contact_remove_yes)) } },
        dismissButton = { TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.contact_remove_no)) } },
        title = { Text(stringResource(R.string.contact_remove_title)) },
        text = { Text(stringResource(if (failed) R.string.contact_remove_failed else R.string.contact_remove_detail, name)) }
    )
}
