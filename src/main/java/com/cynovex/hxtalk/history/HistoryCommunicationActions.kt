/*
 * Renders the shared call, message and delete buttons for a history entry, and sends call or
 * message straight to the only person or through a chooser dialog when there are several. The
 * pending action is a string held in state remembered per people list, so a new list drops any
 * open chooser. Cancel, dismissal or picking a person clears that state, which closes the dialog.
 */
package com.cynovex.hxtalk.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.ui.CommunicationActionLayout
import com.cynovex.hxtalk.ui.CommunicationActions

@Composable
fun HistoryCommunicationActions(
    people: List<HistoryPerson>,
    label: (HistoryPerson) -> String,
    onCall: (HistoryPerson) -> Unit,
    onMessage: (HistoryPerson) -> Unit,
    onDelete: (() -> Unit)? = null,
    callsAvailable: Boolean = true,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    layout: CommunicationActionLayout = CommunicationActionLayout.SPREAD
) {
    // Action waiting for the user to pick a recipient when several people are involved
    var choosing by remember(people) { mutableStateOf<String?>(null) }

    // With exactly one person the action runs at once. With several, the action is stored so the
    // chooser opens. An empty list does nothing, and the buttons are already disabled in that
    // case.
    fun select(action: String) {
        if (people.size == 1) {
            if (action == "call") onCall(people.single()) else onMessage(people.single())
        } else if (people.isNotEmpty()) {
            choosing = action
        }
    }

    // Delete needs no recipient, so it stays enabled with an empty list. Call also requires
    // callsAvailable.
    CommunicationActions(
        onCall = { select("call") },
        onMessage = { select("message") },
        onDelete = onDelete,
        callEnabled = enabled && callsAvailable && people.isNotEmpty(),
        messageEnabled = enabled && people.isNotEmpty(),
        deleteEnabled = enabled,
        modifier = modifier,
        layout = layout
    )

    // A non-null pending action is what shows the dialog. confirmButton is empty because tapping a
    // person is the confirmation.
    choosing?.let { action ->
        AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { choosing = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.communication_choose_person)) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Call rows are disabled when callsAvailable is false, which covers it
                    // changing while the dialog is open. choosing is cleared before the callback,
                    // so the dialog closes whatever the callback does.
                    people.forEach { person ->
                        TextButton(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = enabled && (action != "call" || callsAvailable),
                            onClick = {
                                choosing = null
                                if (action == "call") onCall(person) else onMessage(person)
                            }
                        ) {
                            Text(label(person))
                        }
                    }
                }
            }
        )
    }
}
