package com.cynovex.hxtalk.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.contacts.ContactAlphabetIndex
import com.cynovex.hxtalk.contacts.InvitationRecipient

// Lets the user pick one of the contact's numbers and invite it by SMS, or share the invitation instead.
@Composable
internal fun ContactInvitationDialog(
    recipients: List<InvitationRecipient>,
    onSms: (String) -> Boolean,
    onShare: () -> Boolean,
    onDismiss: () -> Unit,
) {
    // Holds the chosen number. Rows are matched by this string, so identical numbers show as
    // selected together.
    var selected by remember { mutableStateOf<String?>(null) }
    // Holds a string resource id, and is cleared when another number is picked.
    var error by remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    selected?.let { phone ->
                        if (onSms(phone)) {
                            // The dialog closes only when sending succeeds. Otherwise it stays
                            // open and shows an error.
                            onDismiss()
                        } else {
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
                // With no recipients only the share option remains usable.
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
                        // onClick is null because the row's selectable handles clicks for the
                        // whole row.
                        RadioButton(
                            selected = selected == recipient.phoneE164,
                            onClick = null,
                        )
                        Text(recipient.phoneE164)
                    }
                }
                error?.let {
                    Text(
                        text = stringResource(it),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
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
private fun AlphabetRail(
    index: ContactAlphabetIndex,
    modifier: Modifier,
    onSelect: (String) -> Unit,
    onRelease: () -> Unit,
) {
    // Lets the long-lived pointerInput coroutine call the latest callbacks without restarting on
    // every recomposition.
    val select by rememberUpdatedState(onSelect)
    val release by rememberUpdatedState(onRelease)
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier) {
        val labels = index.railLabels
        // With no labels the rail draws nothing and handles no touches. This also avoids dividing
        // by zero below.
        if (labels.isEmpty()) return@BoxWithConstraints

        val railHeight = maxHeight
        // For example, a 520dp rail with 26 labels gives 20dp cells, which are then clamped to the
        // min and max cell sizes.
        val cellHeight = (railHeight / labels.size)
            .coerceIn(
                minimumValue = MIN_INDEX_CELL_SIZE,
                maximumValue = MAX_INDEX_CELL_HEIGHT,
            )
        // Divided by the font scale so the letters keep fitting their cells.
        val labelSize = (cellHeight.value * LETTER_HEIGHT_FRACTION / fontScale).sp
        Column(
            modifier = Modifier
                .heightIn(min = AlphabetRailMinHeight)
                .semantics { contentDescription = "Search by contact initial" }
                .pointerInput(index.version, labels) {
                    val cellHeightPx = cellHeight.toPx()
                    fun selectionAt(y: Float) {
                        select(labels[railLabelIndex(y, cellHeightPx, labels.lastIndex)])
                    }
                    awaitEachGesture {
                        // requireUnconsumed = false lets a touch start a selection even when
                        // another handler has already consumed its down event. Consuming it keeps
                        // parents from reacting to the same touch.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()
                        selectionAt(down.position.y)
                        do {
                            val event = awaitPointerEvent()
                            // Follows the first finger, or else any pointer still pressed. If
                            // neither is in the event, the gesture ends here and release is not
                            // called.
                            val change = event.changes.firstOrNull { it.id == down.id }
                                ?: event.changes.firstOrNull { it.pressed }
                                ?: return@awaitEachGesture
                            change.consume()
                            selectionAt(change.position.y)
                        } while (change.pressed)
                        release()
                    }
                }
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            labels.forEach { label ->
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = labelSize,
                    lineHeight = labelSize,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Visible,
                )
            }
        }
    }
}
