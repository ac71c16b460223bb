/*
 * Builds the dialog for adding a participant to an ongoing call. While it is shown it switches the
 * contacts state to the registered group and loads peers on the IO dispatcher. It merges invitable
 * contact numbers and those peers into one deduplicated list, filtered by the typed query.
 * Choosing an entry resolves the account to invite, through the contacts component when the entry
 * came from a contact. It then asks the calling component to invite that account, closing on
 * success and showing an error otherwise. A sending flag blocks new choices, dismissal and editing
 * until the attempt ends.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.contacts.ContactsGroup
import com.cynovex.hxtalk.contacts.ContactsNotice
import com.cynovex.hxtalk.contacts.ParticipantDisplayNames
import com.cynovex.hxtalk.history.HistoryPerson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

// Drops the own account and current participants, keeps one choice per account, sorted by name.
fun availableCallInviteChoices(values: List<CallInviteChoice>, self: String, call: AccountCall): List<CallInviteChoice> =
    values
        .filter { choice -> choice.account != self && call.participants.none { it.account == choice.account } }
        .distinctBy { it.account }
        .sortedBy { it.name.lowercase(Locale.ROOT) }

/**
 * Shows the invite dialog; names supplies a display-name fallback for peers whose name cannot be
 * resolved locally.
 */
@Composable
fun AddCallParticipantDialog(
    account: AccountViewModel,
    call: AccountCall,
    self: String,
    names: Map<String, String>,
    onClose: () -> Unit
) {
    val book by account.contacts.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed by call.id and self, so a different call or account starts again from an empty peer
    // list until the effect below fills it.
    val peers = remember(call.id, self) { mutableStateOf<List<HistoryPerson>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var contactProblem by remember { mutableStateOf<ContactsNotice?>(null) }
    // Show registered contacts while the dialog is open, then restore the previous group.
    DisposableEffect(account, call.id) {
        // The current group is read before switching, so onDispose can put it back when the dialog
        // leaves or the call changes.
        val previous = account.contacts.state.value.group
        account.contacts.openGroup(ContactsGroup.REGISTERED)
        account.contacts.openScreen()
        onDispose { account.contacts.openGroup(previous) }
    }
    // Runs loadPeers off the main thread and replaces the whole list with its result; it restarts
    // when call.id or self changes.
    LaunchedEffect(call.id, self) { peers.value = withContext(Dispatchers.IO) { loadPeers(account, self) } }
    // Local names from the contact book let peers that are also saved contacts show the contact's
    // name.
    val local = ParticipantDisplayNames.local(book, account.contacts::registration)
    val choices = availableCallInviteChoices(
        buildList {
            // Contact entries are added before peers, so when a contact number and a peer share an
            // account, distinctBy keeps the contact entry with its contactId and numberKey.
            book.contacts.filter { it.id !in book.removedContactIds }.forEach { contact ->
                account.contacts.communicationChoices(contact).forEach { number ->
                    val registration = account.contacts.registration(number)
                    // Only numbers of known users whose account has not changed are offered;
                    // detail is set only for contacts with more than one number, to tell those
                    // numbers apart.
                    if (registration.knownUser && !registration.accountChanged) {
                        add(
                            CallInviteChoice(
                                account = registration.serverUserId!!,
                                name = contact.name,
                                contactId = contact.id,
                                numberKey = number.key,
                                detail = if (contact.numbers.size > 1) number.display else null
                            )
                        )
                    }
                }
            }
            // Peer entries carry no contactId or numberKey, so select invites their account
            // directly; the name falls back to names, then to the fixed label.
            peers.value.forEach { person ->
                add(
                    CallInviteChoice(
                        person.id,
                        ParticipantDisplayNames.resolve(
                            person.id,
                            local,
                            person.profileName,
                            fallback = names[person.id] ?: "HX Talk korisnik"
                        )
                    )
                )
            }
        },
        self,
        call
    ).filter { it.name.contains(query.trim(), ignoreCase = true) || it.detail?.contains(query.trim()) == true }
    // The query is trimmed; names match case-insensitively while details match case-sensitively,
    // and a blank query keeps every choice because contains("") is true.
    fun select(choice: CallInviteChoice) {
        // Ignores taps while an invite is already in flight, so one tap cannot send two invites.
        if (sending) return
        sending = true
        problem = null
        contactProblem = null
        scope.launch {
            try {
                // Contact entries are resolved again at send time, and the resolved account
                // replaces the one captured when the list was built.
                val target = if (choice.contactId != null && choice.numberKey != null) {
                    account.contacts.resolveCallInviteTarget(choice.contactId, choice.numberKey, choice.account)?.account
                } else {
                    choice.account
                }
                // An unresolved contact shows the contacts notice, or NOT_VERIFIED when there is
                // none, and sends no invite.
                if (target == null) {
                    contactProblem = account.contacts.state.value.notice ?: ContactsNotice.NOT_VERIFIED
                    return@launch
                }
                // If calling is null the comparison with true fails, so this path shows the invite
                // notice or the fixed retry message instead of closing.
                if (account.calling?.invite(target) == true) onClose() else problem = account.calling?.state?.value?.inviteNotice ?: "Dodavanje nije potvrđeno. Provjerite vezu i pokušajte ponovno."
            } finally {
                // Runs after the early return, a failed invite or an exception, so the controls
                // are always enabled again.
                sending = false
            }
        }
    }
    // Outside taps and back do nothing while an invite is pending. The window takes the full width:
    // a wrap-content dialog window is measured at two widths in each pass, and the search field's
    // layout changing between them keeps the window relaying out.
    AlertDialog(
        onDismissRequest = { if (!sending) onClose() },
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        confirmButton = {
            TextButton(onClick = onClose, enabled = !sending) { Text("Zatvori") }
        },
        title = { Text("Dodaj sudionika") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AcceptedCallDialogWindow()
                OutlinedTextField(
                    query,
                    { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Tko dolazi") },
                    singleLine = true,
                    enabled = !sending
                )
                // The bar shows either while an invite is pending or while contacts are still
                // loading.
                if (sending || book.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                contactProblem?.let { Text(contactActionFeedback(it), color = MaterialTheme.colorScheme.error) }
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                    // Keys by account; distinctBy in availableCallInviteChoices guarantees they
                    // are unique, as LazyColumn requires.
                    items(choices, key = { it.account }) { choice ->
                        ListItem(
                            leadingContent = { Text(choice.name.firstOrNull()?.uppercase() ?: "?") },
                            headlineContent = { Text(choice.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            supportingContent = { choice.detail?.let { Text(it, maxLines = 1) } },
                            trailingContent = {
                                TextButton(onClick = { select(choice) }, enabled = !sending) {
                                    Text("Dodaj")
                                }
                            }
                        )
                    }
                    // The empty message waits until loading ends, so it does not flash before the
                    // contacts arrive.
                    if (choices.isEmpty() && !book.loading) item {
                        Text(
                            "Nema registriranih kontakata ili javnih korisnika dostupnih za dodavanje.",
                            modifier = Modifier.padding(16.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        })
}
