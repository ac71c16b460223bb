/*
 * Shows a history delete control and runs the deletion it asks for. Compact layouts get an icon
 * button and others a text button. A click stores the chosen target in composition state, and that
 * state opens a confirmation dialog. Confirming closes the dialog and passes the target to
 * onDelete. The delete helpers launch the database delete on the IO dispatcher and write a failure
 * message into the shared problem state.
 */
package com.cynovex.hxtalk.history

import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.ui.LocalCompactAppLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HistoryDeleteAction(
    section: String,
    group: String?,
    enabled: Boolean,
    onDelete: (HistoryDeleteTarget) -> Unit
) {
    // Holds the target waiting for confirmation, and null means no dialog. Keying on section drops
    // a pending request when the section changes.
    var requested by remember(section) { mutableStateOf<HistoryDeleteTarget?>(null) }
    // The group only narrows the deletion for the messages section.
    val current = HistoryDeleteTarget(section, group.takeIf { section == "messages" })

    if (LocalCompactAppLayout.current) {
        // The 48dp minimum keeps the icon-only button a usable touch target, and actionLabel
        // serves as its accessibility description.
        IconButton(
            onClick = { requested = current },
            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            enabled = enabled
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_delete_history),
                contentDescription = current.actionLabel
            )
        }
    } else {
        TextButton(
            onClick = { requested = current },
            enabled = enabled
        ) {
            Text(current.actionLabel)
        }
    }

    // The dialog keeps the target captured at click time, so confirming deletes what the dialog
    // showed even if group changed since.
    requested?.let { target ->
        AlertDialog(
            onDismissRequest = { requested = null },
            title = { Text(target.title) },
            text = { Text(target.explanation) },
            confirmButton = {
                TextButton(
                    onClick = {
                        requested = null
                        onDelete(target)
                    },
                    enabled = enabled
                ) { Text(target.actionLabel) }
            },
            dismissButton = {
                TextButton(
                    onClick = { requested = null }
                ) { DismissLabel() }
            }
        )
    }
}

@Composable
private fun DismissLabel() {
    Text(androidx.compose.ui.res.stringResource(R.string.contact_remove_no))
}

/**
 * Returns a closure, so nothing is deleted until it is invoked, and then only the row's group in
 * that section.
 */
fun delete(
    row: HistoryEntry,
    scope: CoroutineScope,
    database: HistoryDatabase,
    section: String,
    problem: MutableState<String?>,
): () -> Unit = {
    historyDelete(scope, database, section, problem, row.group)
}

/** Deletes the group (or the whole section when null) off the main thread; a failure is reported through problem. */
internal fun historyDelete(
    scope: CoroutineScope,
    database: HistoryDatabase,
    section: String,
    problem: MutableState<String?>,
    group: String?,
) {
    scope.launch {
        try {
            withContext(Dispatchers.IO) { database.delete(section, group) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not shown to the user as a failed delete.
            throw error
        } catch (_: Exception) {
            // Only failures write problem, and a success does not clear it here.
            problem.value = "Brisanje nije uspjelo. Pokušajte ponovno."
        }
    }
}
