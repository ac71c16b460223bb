/*
 * Lays out one history entry inside a card: a title, a timestamp, a direction and status line, and
 * the shared communication actions. Recipients are derived from this single entry and the database
 * owner. Each callback object is remembered against the inputs it captures, so recompositions
 * reuse it until those inputs change.
 */
package com.cynovex.hxtalk.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.text.DateFormat
import java.util.Date

/** Card content for one history entry: title, time, call kind and status, and communication actions. */
@Composable
private fun EntryColumn(
    entry: HistoryEntry,
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolvedNames: MutableState<Map<String, String>>,
    onCallback: (String, String) -> Unit,
    scope: CoroutineScope,
    section: String,
    callsAvailable: Boolean,
    recipient: MutableState<HistoryPerson?>,
    message: MutableState<String>,
    operation: MutableState<String>,
    problem: MutableState<String?>,
    sending: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
            Column(
                Modifier.padding(12.dp),
            ) {
                // Reading resolvedNames.value here makes the title recompose whenever resolved
                // names are updated.
                Text(
                    historyTitle(database, localNames, resolvedNames.value, entry),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Date treats entry.created as epoch milliseconds; both date and time use the
                // locale's SHORT style.
                Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(entry.created)))
                // Only "outgoing" and "incoming" get direction labels, and any other kind gets the
                // generic one; callStatus also learns whether the call was incoming.
                Text(
                    "${when (entry.kind) { "outgoing" -> "Odlazni"; "incoming" -> "Dolazni"; else -> "Poziv" }} \u2022 ${HistoryPolicy.callStatus(entry.status, entry.kind == "incoming")}",
                )
                // PersonComposeCallback is remembered without keys and keeps its first state
                // holders. The actions stay disabled while either a send or a delete is running.
                HistoryCommunicationActions(
                    HistoryParticipants.recipients(database.owner, listOf(entry)),
                    remember(database, localNames, resolvedNames) { PersonLabelFunction(database, localNames, resolvedNames) },
                    remember(onCallback, entry) { PersonSelectedCallback(onCallback, entry) },
                    remember { PersonComposeCallback(recipient, message, operation, problem) },
                    remember(scope, database, section, entry) { DeleteAction(entry, scope, database, section, problem) },
                    callsAvailable,
                    !sending.value && !deleting.value,
                )
            }
}
