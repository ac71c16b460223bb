/*
 * Draws one device contact's card: its name and numbers, then either an invite button, a check
 * button or a status line, or else the call, message and remove actions, and a restore button for
 * removed contacts. Buttons are enabled or disabled from DeviceContactsState, and the card keeps
 * no state of its own. Each click handler is a lambda built by a private helper below. A handler
 * either acts at once through the controller when there is exactly one number, or passes this
 * contact's id to a setter for one of the MutableState holders the caller owns, so the screen can
 * open its dialog or number picker.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.ContactMessageTarget
import com.cynovex.hxtalk.contacts.ContactNumber
import com.cynovex.hxtalk.contacts.ContactRegistration
import com.cynovex.hxtalk.contacts.ContactsGroup
import com.cynovex.hxtalk.contacts.DeviceContact
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.DeviceContactsState
import com.cynovex.hxtalk.contacts.HxContactStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Choices are the contact's numbers that can be called or messaged. The four MutableState holders
 * are written only through the click handlers and never read here.
 */
@Composable
internal fun ColumnScope.ContactCardContent(
    contact: DeviceContact,
    registration: ContactRegistration,
    choices: List<ContactNumber>,
    controller: DeviceContactsController,
    keyboard: SoftwareKeyboardController?,
    actionScope: CoroutineScope,
    onSelected: () -> Unit,
    onMessage: ((ContactMessageTarget) -> Unit)?,
    state: DeviceContactsState,
    invitationAvailable: Boolean,
    choosingMessage: MutableState<Boolean>,
    choosingId: MutableState<String?>,
    invitingId: MutableState<String?>,
    checkingId: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(contact.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        contact.numbers.forEach { number -> Text(number.display) }
        // The invite, check or status branch is taken only when the contact can't be invited, has
        // no choices and the controller knows no user for it. Otherwise the actions row is shown.
        // In that row, once three or more contacts are selected, call stays enabled only for a
        // contact already among them: with 3 selected and this contact not one of them, call is
        // disabled.
        if (!registration.canInvite && choices.isEmpty() && !controller.hasKnownUser(contact)) {
            // Inside that branch, invite comes first, for a fresh NO_HX_TALK status. Check comes
            // next, when the controller does single lookups and discovery is available. The status
            // text is chosen in order: discovering, then stale or known user, then a pending
            // notice, then not yet checked.
            if (registration.status == HxContactStatus.NO_HX_TALK && !registration.stale)
                Button(
                    onClick = inviteAction(keyboard, contact, invitingId), enabled = invitationAvailable,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF3D3D3D), contentColor = Color.White,
                    ), content = inviteLabel,
                )
            else if (controller.singleLookupOnly && controller.discoveryAvailable) OutlinedButton(
                onClick = checkAction(keyboard, contact, checkingId), enabled = !state.loading &&
                    !state.discovering && !state.conversationActive, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                content = discoveryLabel(state),
            )
            else Text(
                text = if (state.discovering) "Provjera u tijeku" else if (registration.stale || controller.hasKnownUser(contact))
                    "Status treba osvje\u017eiti na kartici Svi" else if (state.notice != null)
                    "Trenuta\u010dno nije mogu\u0107e provjeriti" else "Status jo\u0161 nije provjeren",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else ContactCommunicationActions(
            name = contact.name,
            onCall = chooseAction(keyboard, choices, contact, choosingMessage, choosingId, controller, actionScope, onSelected),
            onMessage = messageAction(choices, contact, choosingMessage, choosingId, actionScope, controller, onMessage),
            onRemove = openContactAction(controller, contact),
            callEnabled = choices.isNotEmpty() && !state.loading && if (state.selected.size >= 3) state.selected.any { it.contactId == contact.id } else true,
            messageEnabled = onMessage != null && choices.isNotEmpty() && !state.loading, deleteEnabled = !state.loading &&
                !state.conversationActive && contact.id !in state.removedContactIds,
        )
        // Marks this card while the controller is busy with an action on this contact.
        if (state.actionContactId == contact.id)
            Text(stringResource(R.string.contact_action_checking), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Restore is offered only on the ALL group, and only for contacts hidden from HX Talk.
        if (state.group == ContactsGroup.ALL && contact.id in state.removedContactIds)
            TextButton(
                onClick = { controller.restoreToHxTalk(contact.id) }, enabled = !state.loading && !state.conversationActive,
                content = removeLabel,
            )
    }
}

// The invite and check buttons open their dialogs for this contact; the screen shows them.
private fun inviteAction(keyboard: SoftwareKeyboardController?, contact: DeviceContact, invitingId: MutableState<String?>): () -> Unit = {
    keyboard?.hide()
    setInvitingId(invitingId, contact.id)
}

/**
 * Shared button content, so the lambda is not rebuilt on each recomposition.
 */
private val inviteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.contact_invitation_title)) }

/**
 * Hides the keyboard, then records this contact as the target of the check dialog.
 */
private fun checkAction(keyboard: SoftwareKeyboardController?, contact: DeviceContact, checkingId: MutableState<String?>): () -> Unit = {
    keyboard?.hide()
    setCheckingId(checkingId, contact.id)
}

/**
 * Shows the in-progress label while discovery runs, when the button is also disabled.
 */
private fun discoveryLabel(state: DeviceContactsState): @Composable RowScope.() -> Unit = {
    Text(stringResource(if (state.discovering) R.string.lookup_in_progress else R.string.contacts_discover))
}

// A single callable number is used at once; with several the number picker opens.
private fun chooseAction(
    keyboard: SoftwareKeyboardController?,
    choices: List<ContactNumber>,
    contact: DeviceContact,
    choosingMessage: MutableState<Boolean>,
    choosingId: MutableState<String?>,
    controller: DeviceContactsController,
    actionScope: CoroutineScope,
    onSelected: () -> Unit,
): () -> Unit = {
    keyboard?.hide()
    val only = choices.singleOrNull()
    if (only != null) {
        // With one number the picker is skipped and the contact is selected with that number's
        // key.
        selectContact(controller, actionScope, onSelected, contact.id, only.key)
    } else {
        // False marks the picker as choosing a number to call. The flag is set before the id, so
        // the picker opens with the right mode. Empty choices never reach here, because call is
        // disabled then.
        setChoosingMessage(choosingMessage, false)
        setChoosingId(choosingId, contact.id)
    }
}

/**
 * Works like chooseAction but for messaging, and leaves the keyboard as it is. A null onMessage is
 * passed on unchanged, and the message button is disabled in that case.
 */
private fun messageAction(
    choices: List<ContactNumber>,
    contact: DeviceContact,
    choosingMessage: MutableState<Boolean>,
    choosingId: MutableState<String?>,
    actionScope: CoroutineScope,
    controller: DeviceContactsController,
    onMessage: ((ContactMessageTarget) -> Unit)?,
): () -> Unit = {
    val only = choices.singleOrNull()
    if (only != null) {
        messageContact(actionScope, controller, onMessage, contact.id, only.key)
    } else {
        // True marks the picker as choosing a number to message.
        setChoosingMessage(choosingMessage, true)
        setChoosingId(choosingId, contact.id)
    }
}

// Removal hides the contact in HX Talk only; the device address book is untouched.
private fun openContactAction(controller: DeviceContactsController, contact: DeviceContact): () -> Boolean = {
    controller.removeFromHxTalk(contact.id)
}

/**
 * Content for the restore button that undoes removeFromHxTalk.
 */
private val removeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.contact_restore_action)) }
