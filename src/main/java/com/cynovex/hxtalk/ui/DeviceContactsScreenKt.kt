/*
 * Renders a device-contacts screen from a DeviceContactsState and sends user actions back to a
 * DeviceContactsController, either directly or through coroutines launched in a scope tied to the
 * composition. The listed contacts are the state's contacts filtered by the open group, then
 * searched by the query. An alphabet index built from that list orders the rows and maps rail
 * letters to list positions. Letters picked on the rail travel through a conflated channel to an
 * effect that scrolls the list. Four remembered holders, set by row actions, decide which dialog
 * follows the main surface, and selectContact and messageContact are the paths those dialogs use
 * to act on a chosen number.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.ContactAlphabetIndex
import com.cynovex.hxtalk.contacts.ContactDirectory
import com.cynovex.hxtalk.contacts.ContactInvitationActions
import com.cynovex.hxtalk.contacts.ContactMessageTarget
import com.cynovex.hxtalk.contacts.ContactsAccess
import com.cynovex.hxtalk.contacts.ContactsGroup
import com.cynovex.hxtalk.contacts.ContactsNotice
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.DeviceContactsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Plain accessors around the remembered holders; the setters are internal, so code elsewhere in
 * the package can open or close the screen's dialogs by writing these holders.
 */
private fun getIsTyping(isTyping: State<Boolean>): Boolean = isTyping.value

private fun getChoosingId(choosingId: MutableState<String?>): String? = choosingId.value

internal fun setChoosingId(choosingId: MutableState<String?>, value: String?) {
    choosingId.value = value
}

private fun getChoosingMessage(choosingMessage: MutableState<Boolean>): Boolean = choosingMessage.value

internal fun setChoosingMessage(choosingMessage: MutableState<Boolean>, value: Boolean) {
    choosingMessage.value = value
}

private fun getCheckingId(checkingId: MutableState<String?>): String? = checkingId.value

internal fun setCheckingId(checkingId: MutableState<String?>, value: String?) {
    checkingId.value = value
}

private fun getInvitingId(invitingId: MutableState<String?>): String? = invitingId.value

internal fun setInvitingId(invitingId: MutableState<String?>, value: String?) {
    invitingId.value = value
}

/** Toggles a contact's selection. A new selection first resolves the
 *  contact's message target and reports a successful add via [onSelected]. */
internal fun selectContact(
    controller: DeviceContactsController,
    actionScope: CoroutineScope,
    onSelected: () -> Unit,
    contactId: String,
    numberKey: String? = null,
) {
    // The snapshot is read before anything launches, so whether this is an add or a removal
    // depends on the selection at tap time, not after resolution.
    val state = controller.state.value
    val alreadySelected = state.selected.any { sel ->
        sel.contactId == contactId
    }
    // Deselecting needs no resolution; selecting needs a number and a
    // resolvable message target.
    if (alreadySelected) {
        // Removal is immediate and needs no number, so it works even when numberKey is null; an
        // unselected contact with a null numberKey falls through both branches and nothing
        // happens.
        controller.toggleSelection(contactId, numberKey)
    } else if (numberKey != null) {
        // Resolution suspends inside actionScope; in DeviceContactsScreen that is a
        // rememberCoroutineScope, so leaving the composition cancels a pending selection.
        actionScope.launch {
            // A null target ends the coroutine quietly: there is no toggle and no callback, and
            // the resolved target itself is not kept, only its success matters.
            controller.resolveMessageTarget(contactId, numberKey) ?: return@launch
            // Comparing sizes around the toggle: with 2 selected, an add gives 3 and 3 > 2 fires
            // onSelected; if the size stays 2 nothing is reported.
            val before = controller.state.value.selected.size
            controller.toggleSelection(contactId, numberKey)
            // Only report a real selection; the toggle may have removed
            // the contact instead of adding it.
            if (controller.state.value.selected.size > before) {
                onSelected()
            }
        }
    }
}

/** Resolves a contact's message target and passes it to [onMessage]. */
internal fun messageContact(
    actionScope: CoroutineScope,
    controller: DeviceContactsController,
    onMessage: ((ContactMessageTarget) -> Unit)?,
    contactId: String,
    numberKey: String?,
) {
    actionScope.launch {
        // Unlike selectContact, a null numberKey still goes to the controller for resolution; a
        // null target or a null onMessage means nothing happens.
        val target = controller.resolveMessageTarget(contactId, numberKey)
        if (target != null) {
            onMessage?.invoke(target)
        }
    }
}

/**
 * Accessors for a rail-letter holder; the screen itself reads and writes its own activeLetter
 * through a delegated var.
 */
private fun getActiveLetter(activeLetter: MutableState<String?>): String? = activeLetter.value

private fun setActiveLetter(activeLetter: MutableState<String?>, value: String?) {
    activeLetter.value = value
}

// Cancels the jump channel when the effect leaves the composition.
internal fun jumpsDisposableEffect(
    jumps: Channel<String>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Cancelling drops any buffered letter and makes later trySend calls fail, which also ends a
    // for loop reading from the channel.
    return scope.onDispose {
        jumps.cancel()
    }
}

@Composable
internal fun DeviceContactsScreen(
    state: DeviceContactsState,
    controller: DeviceContactsController,
    invitationAvailable: Boolean,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onSendSms: (String) -> Boolean,
    onShareInvitation: () -> Boolean,
    onSelected: () -> Unit,
    onMessage: ((ContactMessageTarget) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The controller may be null when no keyboard controller is provided, which is why every use
    // goes through a safe call or is passed along as is.
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val actionScope = rememberCoroutineScope()
    // The open group and the search query decide which contacts are listed.
    val visible = ContactDirectory.search(state.contacts.filter { controller.visibleInGroup(it, state.group) }, state.query)
    // A new visible list builds a new index, and because the jump effect is keyed on index, that
    // also restarts the scroll loop with the fresh positions.
    val index = remember(visible) { ContactAlphabetIndex(visible) }
    // Re-created for each query; true whenever the query is non-empty, and it hides the title,
    // group chips, counter and discovery controls.
    val typing by remember(state.query) { derivedStateOf { state.query.isNotEmpty() } }
    var activeLetter by remember { mutableStateOf<String?>(null) }
    // CONFLATED keeps only the newest letter: dragging over A, B and C faster than the list
    // scrolls leaves just C waiting.
    val jumps = remember { Channel<String>(Channel.CONFLATED) }
    // Closing lets the for loop in the jump effect finish normally once this composable leaves.
    DisposableEffect(jumps) { onDispose { jumps.close() } }
    // Each id holder names the contact whose dialog is open; an id not found in state.contacts
    // shows no dialog, and null closes it.
    val choosingMessage = remember { mutableStateOf(false) }
    val choosingId = remember { mutableStateOf<String?>(null) }
    val invitingId = remember { mutableStateOf<String?>(null) }
    val checkingId = remember { mutableStateOf<String?>(null) }
    // Letters picked on the alphabet rail are scrolled to one at a time.
    LaunchedEffect(jumps, index) {
        for (letter in jumps) {
            // A letter missing from the current index is skipped, for example when the list
            // changed between the tap and this point.
            val position = index.jumpTo(letter) ?: continue
            // Moves to the position at once, without animation.
            listState.scrollToItem(position)
        }
    }
    // Refreshes once for each controller instance; a different controller triggers another
    // refresh.
    LaunchedEffect(controller) { controller.refresh() }
    Surface(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title shows only while the search query is empty.
            if (!typing) {
                Text(
                    text = "Kontakti",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Without access, the search and list are replaced by a card. BLOCKED sends the user
            // to app settings, and any other non-granted state asks for the permission in place.
            if (state.access != ContactsAccess.GRANTED) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    permissionCardContent(state, onOpenSettings, onRequestPermission)
                }
            } else {
                val query = state.query
                // The field shows state.query, so typed text appears only once the controller's
                // setQuery is reflected in a new state.
                OutlinedTextField(
                    value = query,
                    onValueChange = controller::setQuery,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.contacts_search)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { hideKeyboardOnDone(keyboard) }),
                    singleLine = true,
                )
                if (!typing) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each chip pairs a group with its label; the chip whose group equals
                        // state.group is drawn as selected.
                        listOf(
                            ContactsGroup.REGISTERED to "Imaju HX Talk",
                            ContactsGroup.ALL to "Svi",
                        ).forEach { (group, label) ->
                            val selected = state.group == group
                            FilterChip(
                                selected = selected,
                                onClick = { openContactsGroup(controller, group) },
                                label = { groupLabel(label) },
                            )
                        }
                    }
                    // The limit of 3 is fixed in this text and matches the GROUP_FULL notice.
                    Text(
                        "Odabrani: " + state.selected.size + "/3",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Automatic discovery of the list is offered only in ALL and never in
                    // single-lookup mode; it runs once consent is given.
                    if (state.group == ContactsGroup.ALL && controller.discoveryAvailable && !controller.singleLookupOnly) {
                        // While discovery runs, the button's label switches to the in-progress
                        // text instead of the consent label.
                        TextButton(
                            onClick = { toggleConsent(state, controller) },
                        ) {
                            if (state.discovering) {
                                Text(stringResource(R.string.lookup_in_progress))
                            } else {
                                consentLabel(state)
                            }
                        }
                    }
                    if (state.discovering) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // During an active conversation a hint explains when checking can happen; its
                    // wording depends on single-lookup mode.
                    if (state.conversationActive) {
                        Text(
                            text = if (controller.singleLookupOnly) {
                                "Kontakt možete provjeriti nakon završetka razgovora."
                            } else {
                                "Provjera kontakata nastavlja se kada nakon razgovora otvorite Svi."
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The empty-list message is held back while loading, so it appears only once
                // loading has finished and nothing matched.
                if (!state.loading && visible.isEmpty()) {
                    Text(
                        text = if (state.group == ContactsGroup.REGISTERED) {
                            if (controller.singleLookupOnly) {
                                "Otvorite Svi i odaberite kontakt koji želite provjeriti."
                            } else {
                                "Još nema prepoznatih kontakata. Otvorite Svi za pronalaženje korisnika."
                            }
                        } else {
                            "Nema kontakata za ovu pretragu."
                        },
                    )
                }
                // weight(1f) gives the list and rail all the column height left below the header
                // content.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Row(modifier = Modifier.fillMaxSize()) {
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            state = listState,
                            contentPadding = PaddingValues(bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Rows follow the index order, so a letter's first row is at the
                            // position jumpTo returns.
                            contactsItems(
                                index, controller, keyboard, actionScope, onSelected, onMessage, state,
                                invitationAvailable, choosingMessage, choosingId, invitingId, checkingId,
                            )
                        }
                        // The rail appears only when the index has sections, so an empty result
                        // hides it.
                        if (index.sections.isNotEmpty()) {
                            AlphabetRail(
                                index = index,
                                modifier = Modifier.fillMaxHeight().width(48.dp),
                                onSelect = { letter ->
                                    keyboard?.hide()
                                    if (index.sections.any { it.letter == letter }) {
                                        activeLetter = letter
                                        // trySend never suspends here; with a conflated channel it
                                        // replaces any letter still waiting.
                                        jumps.trySend(letter)
                                    }
                                },
                                onRelease = { activeLetter = null },
                            )
                        }
                    }
                    // The large letter bubble sits over the list centre while a rail letter is
                    // held and disappears on release.
                    activeLetter?.let { letter ->
                        Surface(
                            modifier = Modifier.align(Alignment.Center),
                            shape = MaterialTheme.shapes.large,
                            color = MaterialTheme.colorScheme.primary,
                        ) {
                            LetterText(letter)
                        }
                    }
                }
            }
            // Notices sit outside the access check, so they also show below the permission card.
            state.notice?.let { notice ->
                Text(
                    text = when (notice) {
                        ContactsNotice.LOAD_ERROR -> "Kontakti trenutačno nisu dostupni."
                        ContactsNotice.LOCAL_CHANGE_ERROR -> stringResource(R.string.contact_remove_failed)
                        ContactsNotice.GROUP_FULL -> "Možete odabrati najviše tri osobe."
                        ContactsNotice.SELF -> "Vaše mjesto već je u razgovoru."
                        ContactsNotice.SHARE_UNAVAILABLE, ContactsNotice.EXTERNAL_ACTION_ERROR -> "Dijeljenje pozivnice trenutačno nije dostupno."
                        ContactsNotice.NOT_VERIFIED -> "Kontakt još nije potvrđen. Dopustite pronalaženje kontakata."
                        ContactsNotice.ACCOUNT_CHANGED -> stringResource(R.string.contact_action_account_changed)
                        ContactsNotice.CONTACT_UNAVAILABLE -> stringResource(R.string.contact_action_no_account)
                        ContactsNotice.DISCOVERY_RATE_LIMITED -> stringResource(R.string.contact_action_rate_limited)
                        // Several discovery notices share one string; any notice not named falls
                        // to the last branch, whose wording depends on single-lookup mode.
                        ContactsNotice.DISCOVERY_ERROR,
                        ContactsNotice.DISCOVERY_UNAVAILABLE,
                            -> stringResource(R.string.contact_action_unavailable)
                        else -> if (controller.singleLookupOnly) {
                            "Trenutačno nije moguće provjeriti. Pričekajte pa pokušajte ponovno."
                        } else {
                            "Trenutačno nije moguće provjeriti. Pokušat ćemo kada kasnije otvorite Svi."
                        }
                    },
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
    // A row's call, message, invite or check action opens its step for that contact here.
    state.contacts.firstOrNull { it.id == choosingId.value }?.let { choosing ->
        ContactNumberPickerDialog(
            controller, choosing, choosingId, choosingMessage,
            select = { contactId, numberKey -> selectContact(controller, actionScope, onSelected, contactId, numberKey) },
            message = { contactId, numberKey -> messageContact(actionScope, controller, onMessage, contactId, numberKey) },
        )
    }
    // Recipients come from the contact and controller.discoveryPhone; closing the dialog clears
    // invitingId, which removes it.
    state.contacts.firstOrNull { it.id == invitingId.value }?.let { contact ->
        ContactInvitationDialog(
            contact, ContactInvitationActions.recipients(contact, controller::discoveryPhone), onSendSms, onShareInvitation,
        ) { clearInvitingId(invitingId) }
    }
    // Dismissing and the cancel button both clear checkingId, so either one closes the check
    // dialog.
    state.contacts.firstOrNull { it.id == checkingId.value }?.let { checking ->
        AlertDialog(
            onDismissRequest = { clearCheckingId(checkingId) },
            confirmButton = { CancelCheckingButton(checkingId) },
            title = { ChoosingName(checking) },
            text = { CheckingNumbersContent(controller, checking, checkingId) },
        )
    }
    // Discovery that needs consent asks for it once; declining leaves it off until asked again.
    if (state.consentNeeded) {
        // Shown whenever state.consentNeeded is true; a dismissal goes to
        // controller.dismissConsent, and the two buttons hand the choice to the controller.
        AlertDialog(
            onDismissRequest = controller::dismissConsent,
            confirmButton = { ConsentButton(controller) },
            dismissButton = { ConsentReferenceButton(controller) },
            title = { Text(stringResource(R.string.contacts_discover)) },
        )
    }
}
