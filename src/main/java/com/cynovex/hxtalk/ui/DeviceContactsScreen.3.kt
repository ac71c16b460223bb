package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.contacts.ContactAlphabetIndex
import com.cynovex.hxtalk.contacts.ContactsAccess
import com.cynovex.hxtalk.contacts.ContactsGroup
import com.cynovex.hxtalk.contacts.DeviceContact
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.DeviceContactsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

// Pieces of the DeviceContactsScreen UI: the permission card, consent
// controls, the contact group label and the contact list with its alphabet jump.

@Composable
private fun ColumnScope.permissionCardContent(
    state: DeviceContactsState,
    onSettings: () -> Unit,
    onRequest: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Dopustite pristup kontaktima", fontWeight = FontWeight.Bold)
        Text("Imena i fotografije ostaju na telefonu. Ako odbijete pristup, ostali dijelovi aplikacije nastavljaju raditi.")
        // A permanently denied permission can only be changed from the system settings.
        Button(
            onClick = if (state.access == ContactsAccess.BLOCKED) onSettings else onRequest,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = !state.permissionPending,
        ) {
            Text(if (state.access == ContactsAccess.BLOCKED) "Otvori Android postavke" else "Dopusti pristup")
        }
    }
}

private fun KeyboardActionScope.hideKeyboardOnDone(keyboard: SoftwareKeyboardController?) {
    keyboard?.hide()
}

private fun openContactsGroup(controller: DeviceContactsController, group: ContactsGroup) {
    controller.openGroup(group)
}

@Composable
private fun groupLabel(label: String) {
    Text(label)
}

/**
 * Turning consent off applies at once, but turning it on goes through requestConsent rather than
 * consent(true).
 */
private fun toggleConsent(state: DeviceContactsState, controller: DeviceContactsController) {
    if (state.automaticConsent) {
        controller.consent(false)
    } else {
        controller.requestConsent()
    }
}

@Composable
private fun RowScope.consentLabel(state: DeviceContactsState) {
    Text(
        if (state.automaticConsent) {
            "Isključi automatsko pronalaženje"
        } else {
            "Omogući pronalaženje kontakata"
        },
    )
}

private fun LazyListScope.contactsItems(
    index: ContactAlphabetIndex,
    controller: DeviceContactsController,
    keyboard: SoftwareKeyboardController?,
    actionScope: CoroutineScope,
    onSelected: () -> Unit,
    onMessage: (String) -> Unit,
    state: DeviceContactsState,
    invitationAvailable: Boolean,
    choosingMessage: MutableState<Boolean>,
    choosingId: MutableState<String?>,
    invitingId: MutableState<String?>,
    checkingId: MutableState<String?>,
) {
    // Keying by id keeps each row's state with its contact when the list changes; Compose rejects
    // duplicate keys, so ids must be unique within index.contacts.
    items(
        index.contacts,
        key = DeviceContact::id,
    ) { contact ->
        ContactRow(
            contact = contact,
            controller = controller,
            keyboard = keyboard,
            actionScope = actionScope,
            onSelected = onSelected,
            onMessage = onMessage,
            state = state,
            invitationAvailable = invitationAvailable,
            choosingMessage = choosingMessage,
            choosingId = choosingId,
            invitingId = invitingId,
            checkingId = checkingId,
        )
    }
}

private fun jumpToLetter(
    keyboard: SoftwareKeyboardController?,
    index: ContactAlphabetIndex,
    activeLetter: MutableState<String?>,
    jumps: Channel<Int>,
    letter: String,
) {
    keyboard?.hide()
    // Dragging over the letter that is already active returns here, so each letter sends only one
    // jump.
    if (activeLetter.value == letter) return
    activeLetter.value = letter
    // The letter stays marked active even when jumpTo finds no position for it; in that case
    // nothing is sent.
    val position = index.jumpTo(letter) ?: return
    // trySend never suspends, so this works from a plain event handler; if the channel cannot take
    // the value, the jump is dropped.
    jumps.trySend(position)
}

/**
 * Resetting to null lets a later jump to the same letter get past the early return in
 * jumpToLetter.
 */
private fun clearActiveLetter(activeLetter: MutableState<String?>) {
    activeLetter.value = null
}
