package com.cynovex.hxtalk.ui

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.ContactAlphabetIndex
import com.cynovex.hxtalk.contacts.ContactsAccess
import com.cynovex.hxtalk.contacts.ContactsGroup
import com.cynovex.hxtalk.contacts.ContactsNotice
import com.cynovex.hxtalk.contacts.DeviceContactsController
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

@Composable
fun DeviceContactsScreen(
    controller: DeviceContactsController,
    invitationAvailable: Boolean,
    onSelected: () -> Unit,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by controller.state.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val actionScope = rememberCoroutineScope()
    val visible = state.filteredContacts
    // The index is rebuilt only when the filtered list changes, not on every recomposition.
    val index = remember(visible) { ContactAlphabetIndex(visible) }
    // typing flips only when the query goes from empty to non-empty or back. While it is true, the
    // header, group chips, counter and discovery controls are hidden to leave room for results.
    val typing by remember { derivedStateOf { state.query.isNotEmpty() } }
    var activeLetter by remember { mutableStateOf<String?>(null) }
    // CONFLATED keeps only the newest letter. When the rail is dragged faster than scrolling
    // finishes, the letters in between are dropped instead of queued.
    val jumps = remember { Channel<String>(Channel.CONFLATED) }
    // Closing the channel when it leaves composition ends the for-loop in the jump effect below.
    DisposableEffect(jumps) { onDispose { jumps.close() } }
    var choosingMessage by remember { mutableStateOf(false) }
    var choosingId by remember { mutableStateOf<String?>(null) }
    var invitingId by remember { mutableStateOf<String?>(null) }
    var checkingId by remember { mutableStateOf<String?>(null) }
    // Letters picked on the alphabet rail are scrolled to one at a time.
    LaunchedEffect(jumps, index) {
        // The effect is keyed on index, so a new contact list restarts this loop on the same
        // channel. Any letter still pending is then resolved against the new sections.
        for (letter in jumps) {
            // A letter with no section in the current index is skipped and the loop keeps waiting,
            // rather than ending.
            val position = index.positionOf(letter) ?: continue
            listState.scrollToItem(position)
        }
    }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = controller::onPermissionResult,
    )
    // The controller reloads on first composition and again whenever a different controller is
    // passed in.
    LaunchedEffect(controller) { controller.refresh() }
    val onSettings = {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData("package:${context.packageName}".toUri()),
        )
    }
    // The permission result goes straight to the controller, which updates state.access.
    val onRequest = { launcher.launch(Manifest.permission.READ_CONTACTS) }
    Surface(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!typing) {
                Text(
                    text = "Kontakti",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Without access, the search and list are replaced by a card. DENIED sends the user to
            // app settings, and any other non-granted state asks for the permission in place.
            if (state.access != ContactsAccess.GRANTED) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = stringResource(
                                if (state.access == ContactsAccess.DENIED) {
                                    R.string.contacts_permission_denied
                                } else {
                                    R.string.contacts_permission_title
                                },
                            ),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (state.access == ContactsAccess.DENIED) {
                            OutlinedButton(
                                onClick = onSettings,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.open_settings)) }
                        } else {
                            Button(
                                onClick = onRequest,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(R.string.contacts_permission_grant)) }
                        }
                    }
                }
            } else {
                val query = state.query
                OutlinedTextField(
                    value = query,
                    onValueChange = controller::onQueryChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.contacts_search)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
                    singleLine = true,
                )
                if (!typing) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        listOf(
                            ContactsGroup.REGISTERED to "Imaju HX Talk",
                            ContactsGroup.ALL to "Svi",
                        ).forEach { (group, label) ->
                            val selected = state.group == group
                            FilterChip(
                                selected = selected,
                                onClick = { controller.onGroupChanged(group) },
                                label = { Text(label) },
                            )
                        }
                    }
                    // The /3 limit shown here matches the GROUP_FULL notice of at most three
                    // people.
                    Text(
                        "Odabrani: " + state.selected.size + "/3",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Bulk discovery of the visible list is offered only in ALL and never in
                    // single-lookup mode.
                    if (state.group == ContactsGroup.ALL && controller.discoveryAvailable && !controller.singleLookupOnly) {
                        TextButton(
                            onClick = {
                                controller.discoverVisibleContacts(
                                    state.filteredContacts
                                        .filterIsInstance<ContactListItem.MatchItem>()
                                        .map { item -> item.contact }
                                        .filter { contact -> contact.registered == true || contact.phones.isNotEmpty() },
                                )
                            },
                        ) {
                            Text(
                                if (state.discovering) {
                                    stringResource(R.string.lookup_in_progress)
                                } else {
                                    stringResource(R.string.contacts_discover)
                                },
                            )
                        }
                    }
                    if (state.discovering) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // The wording depends on the mode: with single lookup the user checks one
                    // contact after the call, otherwise checking resumes when ALL is opened again.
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
                // The empty message waits until loading ends, so it does not flash while contacts
                // are read.
                if (!state.loading && visible.isEmpty()) {
                    Text(
                        text = if (state.group == ContactsGroup.REGISTERED) {
                            // In REGISTERED the empty text points to ALL, because discovery and
                            // checking are offered only there.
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
                // weight(1f) gives the list whatever height is left under the header widgets.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Row(modifier = Modifier.fillMaxSize()) {
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            state = listState,
                            contentPadding = PaddingValues(bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            index.sections.forEach { section ->
                                item(key = "section-${section.letter}", contentType = "section") {
                                    Text(
                                        section.letter,
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                // item.id is the lazy key, so an id may appear only once across
                                // all sections.
                                items(section.contacts, key = { it.id }, contentType = { "contact" }) { item ->
                                    ContactRow(
                                        item = item,
                                        onClick = {
                                            keyboard?.hide()
                                            controller.onContactClicked(item)
                                            onSelected()
                                        },
                                        onChooseNumber = {
                                            choosingMessage = false
                                            choosingId = item.id
                                        },
                                        onMessage = {
                                            choosingMessage = true
                                            choosingId = item.id
                                        },
                                        choosing = choosingId == item.id,
                                        onNumberChosen = { number ->
                                            choosingId = null
                                            if (choosingMessage) onMessage(number) else controller.onNumberChosen(item, number)
                                        },
                                        onDismissChoice = { choosingId = null },
                                        onInvite = if (invitationAvailable) {
                                            {
                                                // The busy marker is set before the coroutine
                                                // starts, so the row shows progress from the first
                                                // frame.
                                                invitingId = item.id
                                                // actionScope belongs to this composition, so
                                                // leaving the screen cancels the invite. The finally
                                                // block still clears the busy marker on cancellation
                                                // or failure.
                                                actionScope.launch {
                                                    try {
                                                        controller.invite(item)
                                                    } finally {
                                                        invitingId = null
                                                    }
                                                }
                                            }
                                        } else {
                                            null
                                        },
                                        inviteBusy = invitingId == item.id,
                                        onCheck = if (controller.discoveryAvailable && !state.conversationActive) {
                                            {
                                                checkingId = item.id
                                                actionScope.launch {
                                                    try {
                                                        controller.check(item)
                                                    } finally {
                                                        checkingId = null
                                                    }
                                                }
                                            }
                                        } else {
                                            null
                                        },
                                        checkBusy = checkingId == item.id,
                                    )
                                }
                            }
                        }
                        // The rail is hidden when there are no sections to jump to.
                        if (index.sections.isNotEmpty()) {
                            AlphabetRail(
                                index = index,
                                modifier = Modifier.fillMaxHeight().width(48.dp),
                                onLetter = { letter ->
                                    keyboard?.hide()
                                    if (index.sections.any { it.letter == letter }) {
                                        activeLetter = letter
                                        jumps.trySend(letter)
                                    }
                                },
                                onClear = { activeLetter = null },
                            )
                        }
                    }
                    // Drawn after the Row inside the Box, the overlay sits centred on top of the
                    // list and rail.
                    activeLetter?.let { letter ->
                        Surface(
                            modifier = Modifier.align(Alignment.Center),
                            shape = MaterialTheme.shapes.large,
                            color = MaterialTheme.colorScheme.primary,
                        ) {
                            Text(letter, modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // The notice is shown under everything, whether or not access is granted.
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
}
