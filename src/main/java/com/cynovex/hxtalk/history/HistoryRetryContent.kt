/*
 * Shows one unconfirmed send inside a column: the recipient's label, a preview of the text, a
 * notice and two buttons. The draft triple's second value is the recipient and its third is the
 * message text. The first button passes the draft with the recipient, message and operation states
 * to ApplyDraftAction. The second button passes the scope, database and draft to
 * MarkPendingDoneAction.
 */
package com.cynovex.hxtalk.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.HistoryRetryContent(
    draft: Triple<String, HistoryPerson, String>,
    scope: CoroutineScope,
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolvedNames: MutableState<Map<String, String>>,
    recipient: MutableState<HistoryPerson?>,
    message: MutableState<String>,
    operation: MutableState<String>
) {
    Column(Modifier.padding(12.dp)) {
        // This reads resolvedNames.value, so the label recomposes when names are resolved later.
        Text(historyLabel(database, localNames, resolvedNames.value, draft.second))
        // Long drafts are cut to three lines here; the full text stays in the draft.
        Text(draft.third, maxLines = 3)
        Text("Slanje nije potvr\u0111eno.")
        // Keyed on draft, so a new action is built only when the draft changes, and the click
        // handler stays the same across recompositions.
        TextButton(remember(draft) { ApplyDraftAction(draft, recipient, message, operation) }) {
            Text(historyRetryStartLabel)
        }
        // Keyed on all three inputs, so a changed scope or database cannot leave a stale action
        // bound to the button.
        TextButton(remember(scope, database, draft) { MarkPendingDoneAction(scope, database, draft) }) {
            Text(historyResendBroaderLabel)
        }
    }
}

/** Opens the draft again in the message dialog. */
private const val historyRetryStartLabel = "Pošalji ponovno"

/** Drops the unconfirmed draft. */
private const val historyResendBroaderLabel = "Odbaci"
