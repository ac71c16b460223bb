/*
 * Renders one history entry as a padded column showing the author label, a short date-time, an
 * optional speech marker and the text. Outgoing messages also show their status, plus a retry
 * button when retry applies. The author label comes from historyLabel with the local and resolved
 * name maps. Reading resolvedNames.value during composition makes the card recompose when that map
 * changes. Retry hands the entry, scope, database, account, operation and problem state to
 * HistoryRetryAction.
 */
package com.cynovex.hxtalk.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cynovex.hxtalk.account.AccountViewModel

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope

internal class HistoryEntryCardContent(
    private val row: HistoryEntry,
    private val database: HistoryDatabase,
    private val scope: CoroutineScope,
    private val account: AccountViewModel,
    private val localNames: Map<String, String>,
    private val resolvedNames: MutableState<Map<String, String>>,
    private val problem: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        val s = row
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The author is matched among the entry's people by id; with no match the fixed
            // fallback label is shown instead.
            val name = s.people.find { it.id == s.author }
            Text(
                text = name?.let { 
                    historyLabel(database, localNames, resolvedNames.value, it)
                } ?: "Sudionik",
                style = MaterialTheme.typography.labelLarge,
            )
            // Date reads s.created as epoch milliseconds, formatted with short date and time
            // styles in the default locale.
            Text(
                text = DateFormat
                    .getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT,
                    ).format(Date(s.created)),
                style = MaterialTheme.typography.bodySmall,
            )
            if (s.kind == "speech") {
                Text("Govor", style = MaterialTheme.typography.labelSmall)
            }
            // A null text renders as an empty string, so the line is still laid out.
            Text(s.text.orEmpty())
            if (
                DirectMessageStates.outgoing(database.owner, s)
            ) {
                DirectMessageStatus(s.status)
                // A null operation hides the retry button even for a queued or failed message.
                val operation = DirectMessageStates.operation(s)
                // Retry is offered only for outgoing messages that are queued or failed.
                if (
                    operation != null &&
                    setOf("QUEUED", "FAILED").contains(s.status)
                ) {
                    TextButton(
                        onClick = remember(s, database, scope, account, operation) {
                            HistoryRetryAction(
                                s,
                                scope,
                                database,
                                account,
                                operation,
                                problem,
                            )
                        },
                    ) {
                        Text("Pošalji ponovno")
                    }
                }
            }
        }
    }
}
