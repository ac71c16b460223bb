package com.cynovex.hxtalk.history

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.incoming.IncomingAndroidStore
import com.cynovex.hxtalk.ui.CommunicationActionLayout
import com.cynovex.hxtalk.ui.ProfileInitials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

@Composable
fun DirectMessageStatus(value: String) {
    val state = DirectMessageStates.state(value)
    val (icon, label) = when (state) {
        // DELIVERED and READ share the double tick and differ only by colour. The label carries
        // the state for accessibility.
        DirectMessageState.SENDING -> "\u25f7" to "Šalje se"
        DirectMessageState.SENT -> "\u2713" to "Poslano"
        DirectMessageState.DELIVERED -> "\u2713\u2713" to "Isporučeno"
        DirectMessageState.READ -> "\u2713\u2713" to "Pročitano"
        DirectMessageState.FAILED -> "!" to "Slanje nije uspjelo"
    }
    Text(
        icon,
        modifier = Modifier.semantics { contentDescription = label },
        style = MaterialTheme.typography.bodySmall,
        color = when (state) {
            DirectMessageState.READ -> Color(0xFF62CD7C)
            DirectMessageState.FAILED -> MaterialTheme.colorScheme.error
            else -> Color(0xFFAAAAAA)
        },
    )
}

@Composable
fun HistoryHomeActions(
    database: HistoryDatabase,
    navigation: HistoryNavigation,
) {
    val revision by database.changes.collectAsStateWithLifecycle()
    // Counts start at zero. A failed count leaves the previous values shown.
    var counts by remember(database) { mutableStateOf(0 to 0) }
    LaunchedEffect(database, revision) {
        runCatching { withContext(Dispatchers.IO) { loadHistoryCounts(database) } }
            .onSuccess { counts = it }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // These section names must match the "calls" and "messages" checks in HistoryScreen.
        // Clearing the group opens the section at its overview.
        listOf(
            Triple("calls", "Obavijesti", counts.first),
            Triple("messages", "Razgovori", counts.second),
        ).forEach { (section, label, count) ->
            OutlinedButton(
                onClick = { navigation.group = null; navigation.section = section },
                modifier = Modifier
                    .weight(1f).heightIn(min = 48.dp),
            ) {
                Text(label)
                if (count > 0) {
                    Spacer(Modifier.width(6.dp))
                    Badge {
                        // The badge caps its text, so 99 shows "99" and 150 shows "99+".
                        Text(if (count > 99) "99+" else count.toString())
                    }
                }
            }
        }
    }
}

@Composable
fun HistoryScreen(
    database: HistoryDatabase,
    navigation: HistoryNavigation,
    account: AccountViewModel,
    localNames: Map<String, String>,
    selfName: String,
    callsAvailable: Boolean = true,
    activeCallId: String? = null,
    onCallback: (String, String) -> Unit,
) {
    // With no section selected, nothing is composed.
    val section = navigation.section ?: return
    val context = LocalContext.current
    // configuredOrigin must be non-null while this screen is shown, because `!!` throws otherwise.
    // The store is fetched again only when the database changes.
    val names = remember(database) {
        IncomingAndroidStore.get(context, account.configuredOrigin!!, database.owner)
    }
    val databaseRevision by database.changes.collectAsStateWithLifecycle()
    // Row data is keyed by database, section and group, so switching threads starts empty instead
    // of briefly showing another thread's rows.
    val rowsState = remember(database, section, navigation.group) {
        mutableStateOf(emptyList<HistoryEntry>())
    }
    var rows by rowsState
    val unreadState = remember(database, section, navigation.group) { mutableLongStateOf(0L) }
    var unread by unreadState
    // The page size is saveable and keyed by owner, section and group. It survives configuration
    // changes but returns to 100 whenever the user opens another section or thread.
    val limitState = rememberSaveable(database.owner, section, navigation.group) { mutableIntStateOf(100) }
    var limit by limitState
    var pending by remember(database, section, navigation.group) {
        mutableStateOf(emptyList<Triple<String, HistoryPerson, String?>>())
    }
    val resolvedState = remember(database, section, navigation.group) { mutableStateOf(emptyMap<String, String>()) }
    var resolved by resolvedState
    // Errors are not keyed, so a message stays visible across section and thread changes until
    // cleared.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var loadPhase by remember(database, section, navigation.group) { mutableStateOf(HistoryLoadPhase.LOADING) }
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val recipientState = remember { mutableStateOf<HistoryPerson?>(null) }
    var recipient by recipientState
    val messageState = remember { mutableStateOf("") }
    var messageText by messageState
    // A fresh id is taken whenever a recipient is chosen or the text changes, so one id always
    // pairs with one recipient and one text.
    val operationState = remember { mutableStateOf(UUID.randomUUID().toString()) }
    var operationId by operationState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val scope = rememberCoroutineScope()
    // Each owner, section and group gets its own list state, so a scroll position never carries
    // over between threads.
    val listState = key(database.owner, section, navigation.group) { rememberLazyListState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentActivity = LocalWindowInfo.current
    val mountedOrigin = account.configuredOrigin!!
    // Outside the messages section no group is passed. Composing is true while the message dialog
    // is open or a delete is running.
    ObserveVisibleDirectThread(
        origin = mountedOrigin,
        account = database.owner,
        group = if (section == "messages") navigation.group else null,
        blocked = recipient != null || deleting,
    )
    // derivedStateOf limits recomposition to changes in the set of visible String keys, not every
    // scroll frame.
    val visibleKeysState = remember(listState) {
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }.toSet() }
    }
    val visibleKeys by visibleKeysState
    BackHandler { navigation.close() }

    // Each reload shows LOADING first. On Unavailable, the previous rows, names and pending items
    // stay in place.
    LaunchedEffect(database, section, navigation.group, limit, databaseRevision, localNames) {
        loadPhase = HistoryLoadPhase.LOADING
        when (
            val loaded = loadHistory(
                onFailure = { e -> Log.w("HxHistory", "event=load_failed type=${e::class.java.simpleName}") },
            ) { loadHistoryPage(database, section, navigation, limitState, selfName, names) }
        ) {
            is HistoryLoad.Ready -> {
                val (page, currentNames, currentPending) = loaded.value
                rows = page.rows
                unread = page.through
                resolved = currentNames
                pending = currentPending
                loadPhase = HistoryLoadPhase.READY
            }
            HistoryLoad.Unavailable -> loadPhase = HistoryLoadPhase.UNAVAILABLE
        }
    }

    val rowKeys = rows.map { it.key }
    // Keyed by the row keys and `unread` rather than the list object, so read marks are written
    // again only when the shown rows or the read-through value change.
    LaunchedEffect(section, rowKeys, unread) {
        if (rows.isNotEmpty()) {
            try {
                withContext(Dispatchers.IO) { markSectionRead(database, section, rowsState, unreadState) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                error = "Oznaka pročitanog trenutačno nije spremljena."
            }
        }
    }
    val selectedGroup = navigation.group
    // Created time alone can tie, so sequence and then key give a fixed order.
    val selectedRows = rows.filter { it.group == selectedGroup }.sortedWith(
        compareBy<HistoryEntry> { it.created }.thenBy { it.sequence }.thenBy { it.key },
    )
    // Own messages that are on screen and not yet read, up to 50 server ids.
    val receiptIds = selectedRows.filter { row ->
        row.author == database.owner && row.key in visibleKeys && row.status != "READ"
    }.mapNotNull { DirectMessageStates.serverId(it) }.take(50)
    // The effect restarts when the on-screen ids change. repeatOnLifecycle runs it only while the
    // screen is resumed and cancels it on pause.
    LaunchedEffect(database, navigation.group, receiptIds) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pollReceipts(currentActivity, receiptIds, account, database, recipientState)
        }
    }
    // The effect restarts on scroll visibility, thread content, window focus and the dialog
    // opening or closing, so sync reflects what the user can actually see.
    LaunchedEffect(database, navigation.group, visibleKeys, selectedRows.map { it.key }, currentActivity.isWindowFocused, recipient) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            visibleReadSync(
                database = database,
                navigation = navigation,
                selected = selectedRows,
                window = currentActivity,
                context = context,
                account = account,
                visible = visibleKeysState,
                recipient = recipientState,
            )
        }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val title = when {
            section == "calls" -> "Obavijesti"
            // The thread title comes from the participants of its earliest row.
            navigation.group != null -> selectedRows.firstOrNull()
                ?.let { historyTitle(database, localNames, resolved, it) }
                ?: "Razgovor"
            else -> "Razgovori"
        }
        HistoryHeader(title, onBack = navigation::close) {
            HistoryDeleteAction(
                section = section,
                enabled = !sending && !deleting &&
                    (rows.isNotEmpty() || pending.isNotEmpty()),
                onDelete = {
                    deleting = true
                    scope.launch {
                        deleteSelectedEntry(
                            target = it,
                            navigation = navigation,
                            database = database,
                            problem = errorState,
                            deleting = deletingState,
                        )
                    }
                },
                group = navigation.group,
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        HistoryLoadFeedback(
            phase = loadPhase,
            section = section,
            rows = rows.size,
            pending = pending.size,
        )
        HistoryList(
            list = listState,
            thread = if (section == "messages") navigation.group else null,
            newest = selectedRows.lastOrNull()?.key,
            forceLatest = navigation.followRequest,
            modifier = Modifier.weight(1f),
        ) {
            // Pending conversations appear only on the messages overview, above the groups.
            if (section == "messages" && navigation.group == null) {
                items(pending, key = { "pending:${it.first}" }) { item ->
                    PendingItem(
                        item = item,
                        database = database,
                        localNames = localNames,
                        resolved = resolved,
                        recipient = recipient,
                        messageText = messageText,
                        operationId = operationId,
                    )
                }
            }
            if (section == "messages" && navigation.group != null) {
                // The selected thread is handed to the list newest first.
                items(selectedRows.asReversed(), key = { it.key }) { row ->
                    HistoryEntryItem(row, database, account, localNames, resolvedState, errorState)
                }
            } else if (section == "messages") {
                // Conversations are ordered by their newest entry. `first()` cannot throw, because
                // groupBy never yields an empty list.
                items(
                    rows.groupBy { it.group }.values.sortedByDescending { group -> group.maxOf { it.created } },
                    key = { it.first().group },
                ) { group ->
                    HistoryGroupItem(group, navigation, database, localNames, resolved)
                }
            } else {
                items(rows, key = { it.key }) { row ->
                    HistoryEntryItem(row, database, account, localNames, resolvedState, errorState)
                }
            }
            // Page growth stops below Int.MAX_VALUE - 100 so that `limit += 100` can never
            // overflow. A full page (rows.size == limit) means more rows may exist. For example,
            // 100 rows at limit 100 shows the button, and pressing it sets limit to 200.
            if (navigation.group != null && rows.size == limit && limit < Int.MAX_VALUE - 100) item {
                TextButton(onClick = { limit += 100 }) { LoadMoreLabel() }
            }
            if (navigation.group == null && rows.size == limit && limit < Int.MAX_VALUE - 100) item {
                TextButton(onClick = { limit += 100 }) { LoadMoreLabel() }
            }
        }
        // Footer actions are hidden for the group matching the active call and for a thread with
        // no rows.
        if (section == "messages" && navigation.group != null && navigation.group != activeCallId &&
            selectedRows.isNotEmpty()
        ) {
            HorizontalDivider()
            HistoryCommunicationActions(
                people = HistoryParticipants.recipients(database.owner, selectedRows),
                label = { person -> historyLabel(database, localNames, resolved, person) },
                onCall = { person -> onCallback(selectedRows.first().group, person.id) },
                onMessage = { person ->
                    recipient = person
                    messageText = ""
                    operationId = UUID.randomUUID().toString()
                    error = null
                },
                callsAvailable = callsAvailable,
                enabled = !sending && !deleting,
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                layout = CommunicationActionLayout.FOOTER,
            )
        }
    }
    val selectedDraft = recipient
    selectedDraft?.let { draft ->
        HistoryMessageDialog(
            name = historyLabel(database, localNames, resolved, draft),
            message = messageText,
            sending = sending,
            problem = error,
            onMessage = {
                messageText = it
                operationId = UUID.randomUUID().toString()
            },
            onSend = {
                sending = true
                scope.launch {
                    sendHistoryMessage(account, draft, navigation, messageState, operationState, recipientState, errorState, sendingState)
                }
            },
            onDismiss = { recipient = null },
        ) {
            // This observes the recipient's direct thread only when that thread is the one open,
            // and reports it as not composing.
            if (section == "messages" &&
                navigation.group == "direct:${draft.id}"
            ) {
                ObserveVisibleDirectThread(
                    origin = account.configuredOrigin!!,
                    account = database.owner,
                    group = navigation.group,
                    blocked = false,
                )
            }
        }
    }
}

// Display name: the owner, then local contacts, resolved names, the profile name and a generic fallback.
internal fun historyLabel(
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolved: Map<String, String>,
    person: HistoryPerson,
): String =
    if (person.id == database.owner) {
        "Ja"
    } else {
        // Contacts on the device win over resolved names, which win over the profile name.
        localNames[person.id] ?: resolved[person.id] ?: person.profileName ?: "HX Talk korisnik"
    }

internal fun historyTitle(
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolved: Map<String, String>,
    row: HistoryEntry,
): String =
    row.people.filter { it.id != database.owner }
        .joinToString(", ") { historyLabel(database, localNames, resolved, it) }
        .ifBlank { "Razgovor" }

@Composable
private fun HistoryEntryItem(
    row: HistoryEntry,
    database: HistoryDatabase,
    account: AccountViewModel,
    localNames: Map<String, String>,
    resolved: MutableState<Map<String, String>>,
    problem: MutableState<String?>,
) {
    // Any type other than a call or a message is drawn as a status row.
    when (row.type) {
        "CALL" -> XCallHistoryItem(row.toXCallHistoryEntry(), database.owner, account, Modifier.padding(vertical = 6.dp))
        "MESSAGE_IN", "MESSAGE_OUT" -> MessageHistoryRow(row, database, localNames, resolved.value)
        // A queued or failed direct message shows its state and can be sent again under its operation.
        "PENDING" -> {
            val scope = rememberCoroutineScope()
            Card(Modifier.padding(vertical = 6.dp)) { HistoryEntryCardContent(row, database, scope, account, localNames, resolved, problem).invoke(this) }
        }
        else -> StatusHistoryRow(row, database, localNames, resolved.value, problem.value)
    }
}

@Composable
private fun MessageHistoryRow(
    row: HistoryEntry,
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolved: Map<String, String>,
) {
    Column(Modifier.padding(vertical = 6.dp)) {
        ListItem(
            leadingContent = { ProfileInitials(name = historyTitle(database, localNames, resolved, row), size = 40) },
            headlineContent = { Text(historyTitle(database, localNames, resolved, row)) },
            supportingContent = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (row.body.isNotBlank()) Text(row.body)
                    // Delivery status is shown only on the owner's own messages.
                    if (row.author == database.owner) DirectMessageStatus(row.status)
                }
            },
            trailingContent = { Text(historyAge(row.created), maxLines = 1) },
        )
    }
}

@Composable
private fun StatusHistoryRow(
    row: HistoryEntry,
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolved: Map<String, String>,
    error: String?,
) {
    Column {
        ListItem(
            leadingContent = { ProfileInitials(name = historyTitle(database, localNames, resolved, row), size = 40) },
            headlineContent = { Text(historyTitle(database, localNames, resolved, row)) },
            supportingContent = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(rowDetail(row, error), maxLines = 2)
                    if (row.author == database.owner && row.body.isNotBlank()) {
                        Text(row.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            },
            trailingContent = { Text(historyAge(row.created), maxLines = 1) },
        )
    }
}

@Composable
private fun PendingItem(
    item: Triple<String, HistoryPerson, String?>,
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolved: Map<String, String>,
    recipient: HistoryPerson?,
    messageText: String,
    operationId: String?,
) {
    ListItem(
        leadingContent = {
            ProfileInitials(
                name = historyLabel(database, localNames, resolved, item.second),
                size = 40,
            )
        },
        headlineContent = { Text(historyLabel(database, localNames, resolved, item.second)) },
        supportingContent = {
            Text(
                if (recipient?.id == item.second.id && messageText == item.third && operationId != null) {
                    stringResource(R.string.history_pending_sending)
                } else {
                    stringResource(R.string.history_pending_offline)
                },
            )
        },
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

@Composable
private fun HistoryHeader(title: String, onBack: () -> Unit, actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(painterResource(R.drawable.ic_history_back), contentDescription = "Natrag")
        }
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, modifier = Modifier.weight(1f))
        actions()
    }
}

@Composable
private fun LoadMoreLabel() {
    Text("Učitaj starije")
}

// One conversation of the messages overview, shown by its newest row; a tap opens the thread.
@Composable
private fun HistoryGroupItem(
    group: List<HistoryEntry>,
    navigation: HistoryNavigation,
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolved: Map<String, String>,
) {
    val latest = group.maxBy { it.created }
    val title = historyTitle(database, localNames, resolved, latest)
    ListItem(
        leadingContent = { ProfileInitials(name = title, size = 40) },
        headlineContent = { Text(title) },
        supportingContent = { Text(latest.body, maxLines = 1) },
        trailingContent = { Text(historyAge(latest.created), maxLines = 1) },
        modifier = Modifier.clickable(onClick = NavigateToGroupAction(navigation, latest)).padding(vertical = 6.dp),
    )
}

internal data class XCallHistoryEntry(
    val call: String,
    val incoming: Boolean,
    val status: String,
    val people: List<HistoryPerson>,
    val created: Long,
)

internal fun HistoryEntry.toXCallHistoryEntry() = XCallHistoryEntry(group, kind == "incoming", status, people, created)

// A call or call notice: the other people (local contact names first), direction, status and age.
@Composable
private fun XCallHistoryItem(entry: XCallHistoryEntry, owner: String, account: AccountViewModel, modifier: Modifier) {
    val local by account.participantNames.collectAsStateWithLifecycle()
    val names = local.merge(owner, emptyMap())
    val title = entry.people.filter { it.id != owner }
        .joinToString(", ") { names[it.id] ?: it.profileName ?: "HX Talk korisnik" }
        .ifBlank { "Poziv" }
    ListItem(
        leadingContent = { ProfileInitials(name = title, size = 40) },
        headlineContent = { Text(title) },
        supportingContent = {
            Text("${if (entry.incoming) "Dolazni" else "Odlazni"} \u2022 ${HistoryPolicy.callStatus(entry.status, entry.incoming)}")
        },
        trailingContent = { Text(historyAge(entry.created), maxLines = 1) },
        modifier = modifier,
    )
}

// Status line of a queued direct message, or of a call row that carries text.
private fun rowDetail(row: HistoryEntry, error: String?): String = when (row.type) {
    "PENDING" -> if (row.status == "FAILED") error ?: "Slanje nije uspjelo." else "Šalje se…"
    else -> HistoryPolicy.callStatus(row.status, row.kind == "incoming") +
        if (row.kind == "outgoing" && row.text != null) ": ${row.text}" else ""
}

// Minutes and hours for the last day, then the short date.
private fun historyAge(created: Long): String {
    val minutes = (System.currentTimeMillis() - created) / 60_000L
    return when {
        minutes < 1 -> "sada"
        minutes < 60 -> "$minutes min"
        minutes < 24 * 60 -> "${minutes / 60} h"
        else -> DateFormat.getDateInstance(DateFormat.SHORT).format(Date(created))
    }
}
