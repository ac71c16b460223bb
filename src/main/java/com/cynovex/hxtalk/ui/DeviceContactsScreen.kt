/*
 * Hosts the device contacts screen and its pieces. DeviceContactsRoute takes the contacts
 * controller from an override or from the view model and collects its state. It checks
 * READ_CONTACTS once through LaunchedEffect and again on each later resume through a lifecycle
 * observer. Every check and every permission result ends in controller.updateAccess with a value
 * from ContactsPermissionPolicy.evaluate. Invitation actions become SMS or share intents. The
 * remaining composables draw the permission card, consent buttons, contact rows, number pickers,
 * invitation dialogs and the alphabet rail, and short-lived UI choices live in MutableState
 * holders passed in by the caller.
 */
package com.cynovex.hxtalk.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.ContactAlphabetIndex
import com.cynovex.hxtalk.contacts.ContactDiscoveryConsent
import com.cynovex.hxtalk.contacts.ContactInvitationActions
import com.cynovex.hxtalk.contacts.ContactMessageTarget
import com.cynovex.hxtalk.contacts.ContactsAccess
import com.cynovex.hxtalk.contacts.ContactsGroup
import com.cynovex.hxtalk.contacts.ContactsNotice
import com.cynovex.hxtalk.contacts.ContactsPermissionPolicy
import com.cynovex.hxtalk.contacts.DeviceContact
import com.cynovex.hxtalk.contacts.DeviceContactsController
import com.cynovex.hxtalk.contacts.DeviceContactsState
import com.cynovex.hxtalk.contacts.DeviceContactsViewModel
import com.cynovex.hxtalk.contacts.InstallInvitation
import com.cynovex.hxtalk.contacts.InvitationAction
import com.cynovex.hxtalk.contacts.InvitationRecipient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

// Resolves the contacts controller, keeps the read permission in sync with the
// lifecycle and wires invitation actions into the screen.
@Composable
internal fun DeviceContactsRoute(
    directoryOverride: DeviceContactsController? = null,
    retainWhileAccountOpen: Boolean = false,
    onSelected: () -> Unit = {},
    onMessage: ((ContactMessageTarget) -> Unit)? = null,
) {
    // LocalActivity is null when no Activity hosts this composition. The permission launcher and
    // the rationale checks both need an Activity, so the route shows a plain text and stops there.
    val activity = LocalActivity.current
    if (activity == null) {
        Text(
            "Imenik je dostupan kada je aplikacija otvorena na telefonu.",
            color = MaterialTheme.colorScheme.onBackground,
        )
        return
    }

    // viewModel() is scoped to the nearest ViewModelStoreOwner, so the model and its
    // requestedBefore record outlive recompositions and configuration changes.
    val viewModel: DeviceContactsViewModel = viewModel()
    // An override replaces the view model's controller, but the requested-before record in
    // requestPermission still belongs to the view model.
    val directory = directoryOverride ?: viewModel.directory
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen reads the latest state again when it comes back.
    val state by directory.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Adding an observer to an already resumed lifecycle delivers onResume at once, so this flag
    // keeps that first onResume from repeating the check LaunchedEffect makes.
    val initialPermissionCheckDone = remember { mutableStateOf(false) }
    // The invitation is remembered once, so every recomposition calls message() on the same
    // instance. The result can be null, and the screen then hides its invitation actions.
    val fallbackInvitation = remember { InstallInvitation("", true) }
    val invitationMessage = fallbackInvitation.message(
        stringResource(R.string.contact_invitation_message),
    )
    val shareTitle = stringResource(R.string.contact_invitation_title)
    // The key is the message, the context and the share title, so a change in any of them, such as
    // new string resources after a locale change, builds new actions. Each action is routed
    // through handleInvitationAction.
    val invitationActions = remember(invitationMessage, context, shareTitle) {
        ContactInvitationActions(invitationMessage) { action -> handleInvitationAction(shareTitle, context, action) }
    }
    // The callback receives only the granted flag. onPermissionResult gets the rationale flag from
    // the activity when the result arrives.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onPermissionResult(directory, activity, granted)
    }

    // Shows the system prompt only while the screen is in front and no request is pending.
    fun requestPermission() {
        // This is stricter than the STARTED guard in the top-level requestPermission. Taps on the
        // permission card launch the prompt only while the screen is resumed.
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        requestPermission(owner, directory, launcher, viewModel)
    }

    // The effect is keyed on directory, so switching controllers reruns the first access check and
    // openScreen for the new controller.
    LaunchedEffect(directory) {
        synchronizeAccess(directory, context, viewModel, activity, retainWhileAccountOpen, owner, launcher)
        directory.openScreen()
        // Set only after the first check and openScreen have run, so later onResume calls take the
        // resync path.
        initialPermissionCheckDone.isDone = true
    }
    // A change of owner or directory disposes the old observer first, which closes the old screen
    // and may leave it, and then registers a new observer.
    DisposableEffect(owner, directory) {
        observeLifecycle(owner, directory, initialPermissionCheckDone, context, viewModel, activity, retainWhileAccountOpen, launcher, this)
    }
    // invitationAvailable is false whenever message() yields null for the fallback invitation.
    DeviceContactsScreen(
        state = state,
        controller = directory,
        invitationAvailable = invitationMessage != null,
        onRequestPermission = ::requestPermission,
        onOpenSettings = { openAppSettings(context, directory) },
        onSendSms = invitationActions::sms,
        onShareInvitation = invitationActions::share,
        onSelected = onSelected,
        onMessage = onMessage,
    )
}

internal fun emptyAction() = Unit
internal val State<DeviceContactsState>.currentState get() = value
/**
 * Gives initialPermissionCheckDone a readable name for its boolean value. Reads and writes go
 * straight to the state, so writes trigger recomposition as usual.
 */
internal var MutableState<Boolean>.isDone
    get() = value
    set(done) { value = done }

/**
 * Returns true only when startActivity returns normally. If no app handles the intent
 * (ActivityNotFoundException), or if starting it throws SecurityException, the result is false,
 * and the invitation dialogs turn false into an error text.
 */
private fun handleInvitationAction(
    shareTitle: String,
    context: Context,
    action: InvitationAction,
): Boolean = try {
    // For SMS, the smsto: URI carries the recipient and the sms_body extra fills in the text. For
    // example, recipient +12025550100 becomes smsto:+12025550100.
    val intent = when (action) {
        is InvitationAction.Sms -> Intent(
            Intent.ACTION_SENDTO,
            Uri.parse("smsto:${action.recipient}"),
        ).putExtra("sms_body", action.message)
        is InvitationAction.Share -> Intent(Intent.ACTION_SEND).apply {
            // For sharing, a text/plain ACTION_SEND is wrapped in a chooser titled shareTitle, so
            // the user picks the target app each time.
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, action.message)
        }.let { Intent.createChooser(it, shareTitle) }
    }
    context.startActivity(intent)
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}

/**
 * requestedBefore is passed as true because this callback only runs after a request was launched.
 * The rationale flag is read after the dialog closes, so it reflects the user's latest answer.
 */
internal fun onPermissionResult(controller: DeviceContactsController, activity: Activity, granted: Boolean) = controller.updateAccess(
    ContactsPermissionPolicy.evaluate(
        granted,
        true,
        activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS),
    ),
)
/**
 * Does nothing below STARTED, and also whenever beginPermissionRequest returns false.
 */
internal fun requestPermission(owner: LifecycleOwner, controller: DeviceContactsController, launcher: ManagedActivityResultLauncher<String, Boolean>, model: DeviceContactsViewModel) {
    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    if (controller.beginPermissionRequest()) {
        try {
            // markRequested runs only after launch returns without throwing, so a launch that
            // fails is never recorded as requested.
            launcher.launch(Manifest.permission.READ_CONTACTS)
            model.markRequested()
        } catch (_: IllegalStateException) {
            // A launch that throws IllegalStateException is turned into DENIED, so the screen
            // leaves the request path instead of waiting for a result that will not come.
            controller.updateAccess(ContactsAccess.DENIED)
        }
    }
}

internal fun synchronizeAccess(
    controller: DeviceContactsController,
    context: Context,
    model: DeviceContactsViewModel,
    activity: Activity,
    retainWhileAccountOpen: Boolean,
    owner: LifecycleOwner,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // While a request is pending, the result callback will set access itself. Skipping the check
    // keeps an earlier reading from overwriting that result.
    if (controller.state.value.permissionPending) return
    // 0 is PackageManager.PERMISSION_GRANTED.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == 0
    val access = ContactsPermissionPolicy.evaluate(
        granted,
        model.requestedBefore,
        activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS),
    )
    // While the account stays open, an already granted access is left untouched.
    if (!retainWhileAccountOpen || access != ContactsAccess.GRANTED || controller.state.value.access !=
        ContactsAccess.GRANTED
    ) {
        // Example: with retainWhileAccountOpen true, an evaluated GRANTED and a current GRANTED,
        // nothing is written. With retain true, current DENIED and evaluated GRANTED, the new
        // value is written. With retain false, every check writes.
        controller.updateAccess(access)
    }
    // Only NOT_REQUESTED triggers an automatic prompt. This can happen on first composition or on
    // a resume when no request has been recorded. Denied and blocked states wait for the user to
    // act.
    if (access == ContactsAccess.NOT_REQUESTED) {
        requestPermission(owner, controller, launcher, model)
    }
}

/**
 * Runs inside DisposableEffect through with(scope), so the onDispose block at the end becomes the
 * effect's result.
 */
internal fun observeLifecycle(
    owner: LifecycleOwner,
    controller: DeviceContactsController,
    initialCheckDone: MutableState<Boolean>,
    context: Context,
    model: DeviceContactsViewModel,
    activity: Activity,
    retainWhileAccountOpen: Boolean,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: DisposableEffectScope,
) = with(scope) {
    val observer = LifecycleEventObserver { source, event ->
        onLifecycleEvent(controller, initialCheckDone, context, model, activity, retainWhileAccountOpen, owner, launcher, source, event)
    }
    // Adding the observer to a lifecycle that is already resumed replays the events up to
    // ON_RESUME at once. onLifecycleEvent ignores that replay until initialCheckDone is set.
    owner.lifecycle.addObserver(observer)
    // The observer is removed first, so no late event can reopen the screen during teardown. Then
    // the screen is closed, and the controller is left unless it is retained while the account is
    // open.
    onDispose {
        owner.lifecycle.removeObserver(observer)
        controller.closeScreen()
        if (!retainWhileAccountOpen) controller.leave()
    }
}

internal fun onLifecycleEvent(
    controller: DeviceContactsController,
    initialCheckDone: MutableState<Boolean>,
    context: Context,
    model: DeviceContactsViewModel,
    activity: Activity,
    retainWhileAccountOpen: Boolean,
    owner: LifecycleOwner,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    source: LifecycleOwner,
    event: Lifecycle.Event,
) {
    // On every resume after the first check, access is checked again, which catches a change made
    // in system settings, and then the screen is reopened. Before the flag is set, LaunchedEffect
    // does this work itself.
    if (event == Lifecycle.Event.ON_RESUME && initialCheckDone.isDone) {
        synchronizeAccess(controller, context, model, activity, retainWhileAccountOpen, owner, launcher)
        controller.openScreen()
    }
    // ON_PAUSE closes the screen, so openScreen and closeScreen alternate with resume and pause.
    if (event == Lifecycle.Event.ON_PAUSE) controller.closeScreen()
}

/**
 * Opens this app's details page in system settings, the only place a blocked permission can be
 * changed. If no activity handles the intent, the user sees an EXTERNAL_ACTION_ERROR notice
 * instead.
 */
internal fun openAppSettings(context: Context, controller: DeviceContactsController) {
    try {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        controller.notice(ContactsNotice.EXTERNAL_ACTION_ERROR)
    }
}

// Pieces of the DeviceContactsScreen UI: the permission card, consent
// controls, the contact group label and the contact list with its alphabet jump.

@Composable
internal fun ColumnScope.permissionCardContent(
    state: DeviceContactsState,
    onSettings: () -> Unit,
    onRequest: () -> Unit,
) {
    // The button is disabled while a request is pending, so repeated taps cannot start a second
    // prompt.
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
            // The label uses the same BLOCKED test as onClick, so the text always matches the
            // action.
            Text(if (state.access == ContactsAccess.BLOCKED) "Otvori Android postavke" else "Dopusti pristup")
        }
    }
}

/**
 * Does nothing when there is no keyboard controller.
 */
internal fun KeyboardActionScope.hideKeyboardOnDone(keyboard: SoftwareKeyboardController?) {
    keyboard?.hide()
}

internal fun openContactsGroup(controller: DeviceContactsController, group: ContactsGroup) {
    controller.openGroup(group)
}

@Composable
internal fun groupLabel(label: String) {
    Text(label)
}

/**
 * Turning consent off is immediate through consent(false). Turning it on only calls
 * requestConsent. In this code, consent(true) is called only from ConsentButton.
 */
internal fun toggleConsent(state: DeviceContactsState, controller: DeviceContactsController) {
    if (state.automaticConsent) {
        controller.consent(false)
    } else {
        controller.requestConsent()
    }
}

@Composable
internal fun RowScope.consentLabel(state: DeviceContactsState) {
    Text(
        if (state.automaticConsent) {
            "Isključi automatsko pronalaženje"
        } else {
            "Omogući pronalaženje kontakata"
        },
    )
}

internal fun LazyListScope.contactsItems(
    index: ContactAlphabetIndex,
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
    // Rows are keyed by DeviceContact::id, so row state follows a contact when the list changes.
    // Ids must be unique within index.contacts, because a lazy list throws on duplicate keys.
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

// One contact card; a contact already chosen for the conversation is tinted.
@Composable
private fun ContactRow(
    contact: DeviceContact,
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
    // A row is tinted when any entry in state.selected has this contact's id, so a contact stays
    // tinted while any one of its numbers is chosen.
    val selected = state.selected.any { it.contactId == contact.id }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors(),
    ) {
        // registration and communicationChoices are asked of the controller on every recomposition
        // of the row and handed down to the card content.
        ContactCardContent(
            contact, controller.registration(contact), controller.communicationChoices(contact), controller, keyboard,
            actionScope, onSelected, onMessage, state, invitationAvailable, choosingMessage, choosingId, invitingId, checkingId,
        )
    }
}

/**
 * Hides the keyboard, ignores a repeat of the current letter, records the new letter and sends its
 * list position. The repeat check matters during a drag, which reports the same letter many times.
 * The letter is recorded even when jumpTo returns null, so repeats of that letter stay ignored
 * until it is cleared.
 */
private fun jumpToLetter(
    keyboard: SoftwareKeyboardController?,
    index: ContactAlphabetIndex,
    activeLetter: MutableState<String?>,
    jumps: Channel<Int>,
    letter: String,
) {
    keyboard?.hide()
    if (activeLetter.value == letter) return
    activeLetter.value = letter
    val position = index.jumpTo(letter) ?: return
    // trySend does not suspend, so it can be called from the gesture code. Whether a position is
    // kept when the channel is full depends on the channel's capacity.
    jumps.trySend(position)
}

private fun clearActiveLetter(activeLetter: MutableState<String?>) {
    // Clearing the letter lets the next touch on the same letter jump again.
    activeLetter.value = null
}

/**
 * A null id means no chooser is open for that purpose. These helpers close a picker by clearing
 * its id.
 */
internal fun clearChoosingId(choosingId: MutableState<String?>) {
    choosingId.value = null
}

internal fun clearCheckingId(checkingId: MutableState<String?>) {
    checkingId.value = null
}

internal fun clearInvitingId(invitingId: MutableState<String?>) {
    invitingId.value = null
}

@Composable
internal fun LetterText(letter: String) {
    // Drawn in onPrimary, so it expects to sit on a primary-coloured surface.
    Text(
        text = letter,
        modifier = Modifier.padding(24.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.displayMedium,
    )
}

@Composable
internal fun CheckingNumbersContent(
    controller: DeviceContactsController,
    checking: DeviceContact,
    checkingId: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Odaberite jedan broj koji dopuštate poslati HX Talk serveru radi provjere. Ime i ostali kontakti ostaju na telefonu.")
        // Each number button first clears checkingId, which closes the chooser, and then passes
        // only that number's key to checkSelectedNumber with a consent value built from true. The
        // other numbers are not passed.
        checking.numbers.forEach { number ->
            TextButton(onClick = { clearCheckingId(checkingId)
                    controller.checkSelectedNumber(
                        checking.id,
                        number.key,
                        ContactDiscoveryConsent(true),
                    )
                }) { Text(number.display) } }
    }
}

@Composable
internal fun CancelCheckingButton(checkingId: MutableState<String?>) {
    // Cancelling only clears the id, so nothing is sent.
    TextButton(onClick = { clearCheckingId(checkingId) }) { Text("Odustani") }
}

@Composable
internal fun ConsentButton(controller: DeviceContactsController) {
    // This is the only place in this code that grants consent with true.
    TextButton(onClick = { controller.consent(true) }) {
        Text("Dopusti čitanje kontakata i pošalji odabrani broj radi provjere.")
    }
}

@Composable
internal fun ConsentReferenceButton(controller: DeviceContactsController) {
    // The method reference binds to this controller once and calls dismissConsent on each tap.
    TextButton(
        onClick = controller::dismissConsent
    ) { Text("Ne sada") }
}

@Composable
internal fun ChoosingName(choosing: DeviceContact) { Text(choosing.name) }

// Lets the user pick which number of the chosen contact to message or talk to.
@Composable
internal fun ContactNumberPickerDialog(controller: DeviceContactsController, choosing: DeviceContact, choosingId: MutableState<String?>, choosingMessage: MutableState<Boolean>, select: (contactId: String, numberKey: String) -> Unit, message: (contactId: String, numberKey: String) -> Unit) { AlertDialog(onDismissRequest = { choosingId.value = null }, confirmButton = { androidx.compose.foundation.layout.Column { Text(if (choosingMessage.value) "Odaberite broj za poruku" else "Odaberite broj za razgovor"); controller.communicationChoices(choosing).forEach { number -> TextButton(onClick = { choosingId.value = null; if (choosingMessage.value) message(choosing.id, number.key) else select(choosing.id, number.key) }) { Text(number.display) } } } }, dismissButton = { TextButton(onClick = { choosingId.value = null }) { Text(stringResource(R.string.contact_invitation_cancel)) } }) }

@Composable
internal fun ContactInvitationDialog(
    contact: DeviceContact,
    recipients: List<InvitationRecipient>,
    onSms: (String) -> Boolean,
    onShare: () -> Boolean,
    onDismiss: () -> Unit,
) {
    // singleOrNull preselects the number only when there is exactly one recipient. With zero or
    // several recipients the choice starts as null. Both holders reset when the contact id or the
    // recipient list changes.
    var selected by remember(contact.id, recipients) { mutableStateOf(recipients.singleOrNull()?.phoneE164) }
    var error by remember(contact.id, recipients) { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val number = selected
                if (number != null && onSms(number)) {
                    onDismiss()
                } else {
                    // Reached both when no number is chosen and when onSms returns false, so one
                    // message covers both cases and the dialog stays open.
                    error = R.string.contact_invitation_sms_unavailable
                }
            }) { Text(stringResource(R.string.contact_invitation_sms)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.contact_invitation_cancel)) } },
        title = { Text(stringResource(R.string.contact_invitation_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.semantics(mergeDescendants = true) {},
            ) {
                Text(contact.name)
                // Every stored number of the contact gets a row, including numbers without a
                // recipient, so the user sees the full list.
                contact.numbers.forEachIndexed { index, number ->
                    val recipient = recipients.firstOrNull {
                        // A recipient is matched by the number it was made from. A row without a
                        // match has no usable international form; it is listed but cannot be chosen.
                        it.display == number.display
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .semantics {
                                role = Role.RadioButton
                                // Selection compares the recipient's phoneE164 with the chosen
                                // string, so two rows with the same international form would show
                                // as selected together.
                                this.selected = recipient != null && selected == recipient.phoneE164
                                // The semantics flags and the clickable below use the same
                                // canShowSmsAction test, so screen readers and touch agree on
                                // which rows can be chosen.
                                if (recipient == null || !recipient.canShowSmsAction) disabled()
                            }
                            .clickable(enabled = recipient?.canShowSmsAction == true) {
                                // Only a recipient's phoneE164 can be stored, so the value handed
                                // to onSms always comes from the recipient list.
                                recipient?.phoneE164?.let { selected = it }
                            }
                            .padding(vertical = 4.dp),
                    ) {
                        // onClick is null, so the Row's clickable handles taps and the whole row
                        // acts as one target.
                        RadioButton(
                            selected = recipient != null && selected == recipient.phoneE164,
                            onClick = null,
                            enabled = recipient?.canShowSmsAction == true,
                        )
                        Column {
                            Text(number.display)
                        }
                    }
                }
                // Shown only when the list is empty. Number rows may still appear above it, all
                // disabled.
                if (recipients.isEmpty()) {
                    Text(
                        text = stringResource(R.string.contact_invitation_no_number),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The assertive live region makes screen readers announce a new error at once.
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
                    text = stringResource(R.string.contact_invitation_message),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Sharing does not depend on the selected number, and a failure sets its own
                // error.
                TextButton(onClick = {
                    if (onShare()) {
                        onDismiss()
                    } else {
                        error = R.string.contact_invitation_share_unavailable
                    }
                }) { Text(stringResource(R.string.contact_invitation_share)) }
            }
        },
    )
}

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
    // Height is capped at 360 dp and scrolls, so a long number list cannot push the share button
    // off the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(contact.name, fontWeight = FontWeight.Bold)
        // Zero recipients show a hint, one recipient shows its number as plain text with no
        // choice, and several recipients show a radio group.
        when {
            recipients.isEmpty() -> Text(stringResource(R.string.contact_invitation_no_number))
            recipients.size == 1 -> Text(recipients.single().display)
            else -> {
                Text(stringResource(R.string.contact_invitation_choose_number))
                // selectableGroup lets accessibility services treat the rows as one single-choice
                // group.
                Column(Modifier.selectableGroup()) {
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
        error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // onShare returns nothing here, so a tap always clears the error and closes the dialog.
        TextButton(
            onClick = {
                error.value = null
                onShare()
                onDismiss()
            }
        ) { Text(stringResource(R.string.contact_invitation_share)) }
    }
}

// Lets the user pick one of the contact's numbers and invite it by SMS, or share the invitation instead.
@Composable
internal fun ContactInvitationDialog(
    recipients: List<InvitationRecipient>,
    onSms: (String) -> Boolean,
    onShare: () -> Boolean,
    onDismiss: () -> Unit,
) {
    // Without remember keys, the choice and the error stay as they are for as long as this dialog
    // remains in the composition.
    var selected by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    selected?.let { phone ->
                        if (onSms(phone)) {
                            onDismiss()
                        } else {
                            // The SMS button is enabled only after a number is chosen, so a click
                            // always has a number. A false from onSms keeps the dialog open and
                            // shows the error.
                            error = R.string.contact_invitation_sms_unavailable
                        }
                    }
                },
                enabled = selected != null,
            ) {
                Text(stringResource(R.string.contact_invitation_sms))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        text = {
            Column {
                // Each recipient is one selectable row. Choosing a row stores its phoneE164 and
                // clears the error.
                recipients.forEach { recipient ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selected == recipient.phoneE164,
                                onClick = {
                                    selected = recipient.phoneE164
                                    error = null
                                },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selected == recipient.phoneE164,
                            onClick = null,
                        )
                        // This variant shows the international form itself, not the display
                        // string.
                        Text(recipient.phoneE164)
                    }
                }
                error?.let {
                    Text(
                        text = stringResource(it),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Sharing does not need a chosen number. It closes the dialog only when onShare
                // returns true.
                OutlinedButton(
                    onClick = {
                        if (onShare()) {
                            onDismiss()
                        } else {
                            error = R.string.contact_invitation_share_unavailable
                        }
                    },
                ) {
                    Text(stringResource(R.string.contact_invitation_share))
                }
            }
        },
    )
}

// Rail of contact initials; touching or dragging along it selects the initial under the finger.
@Composable
internal fun AlphabetRail(index: ContactAlphabetIndex, modifier: Modifier, onSelect: (String) -> Unit, onRelease: () -> Unit) {
    // The font scale enters the capacity calculation, so larger text shows fewer labels.
    val fontScale = LocalDensity.current.fontScale
    // rememberUpdatedState lets the long-running gesture coroutine call the newest callbacks
    // without restarting when the caller passes new lambdas.
    val select by rememberUpdatedState(onSelect)
    val release by rememberUpdatedState(onRelease)
    BoxWithConstraints(modifier) {
        // How many letter rows of 16 units (scaled by the font scale) fit into the rail.
        val capacity = (maxHeight.value / (16f * fontScale)).toInt().coerceAtLeast(1)

        // Rounds sections divided by capacity upward. Example: maxHeight 320 dp at font scale 1
        // gives capacity 20, and 26 sections give a step of (26 + 19) / 20 = 2, so every second
        // letter is labelled.
        val step = ((index.sections.size + capacity - 1) / capacity).coerceAtLeast(1)
        // Keyed on index, so the gesture handler restarts with the new sections whenever the index
        // changes.
        Column(Modifier.fillMaxSize().pointerInput(index) {
            awaitEachGesture {
                val bounds = size.height.toFloat()
                // A rail with zero height or with no sections ignores the gesture, which also
                // keeps the division and the list indexing below in range.
                if (bounds <= 0f || index.sections.isEmpty()) return@awaitEachGesture
                // Maps y to a section by its share of the height. The clamp keeps the bottom edge
                // below the section count. Example: height 1000 px with 26 sections gives y 500 →
                // 13, y 1200 → 25 and y −10 → 0.
                fun report(y: Float) = select(
                    index.sections[((y / bounds).coerceIn(0f, 0.999999f) * index.sections.size).toInt()].letter
                )
                // requireUnconsumed skips a down that a child already consumed. Consuming this
                // down keeps parents such as the list from reacting to it.
                val down = awaitFirstDown(requireUnconsumed = true)
                report(down.position.y); down.consume(); var active = true
                while (active) {
                    val event = awaitPointerEvent()
                    // Only the finger that started the gesture is followed. The gesture ends when
                    // that pointer leaves the event or lifts, and a report is made only when it
                    // has moved.
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change == null || !change.pressed) active = false
                    else if (change.position != change.previousPosition) { report(change.position.y); change.consume() }
                }
                // After the tracked finger lifts, release is called once, so the caller can clear
                // its active letter.
                release()
            }
        }, horizontalAlignment = Alignment.CenterHorizontally) {
            // Each section Box has weight 1f, so all sections share the height equally. The
            // mapping from y to index in report depends on these equal slices.
            index.sections.forEachIndexed { position, section ->
                Box(
                    Modifier.weight(1f).fillMaxWidth().semantics {
                        contentDescription = "Kontakti: ${section.letter}"
                        // An accessibility click selects and releases at once, the same pair of
                        // calls a tap makes.
                        onClick(label = "Skoči na ${section.letter}") { select(section.letter); release(); true }
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // Only every step-th letter (and the last one) gets a label when they don't all fit.
                    if (position == index.sections.lastIndex || (position % step == 0 && position <= index.sections.lastIndex - step)) {
                        // Example with 26 sections and step 2: positions 0, 2 … 22 are labelled,
                        // 24 is not because it is above 25 − 2, and 25 is labelled as the last.
                        // This keeps the final label from crowding a label right before it.
                        Text(
                            section.letter,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 12.sp,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
