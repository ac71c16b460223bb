/*
 * Provides a message composer dialog for a person from history. NotificationMessageComposer owns
 * the draft text, an operation id, a sending flag and two kinds of error, and passes them to
 * HistoryMessageDialog. HistoryMessageDialog only draws the dialog and reports edits and send
 * clicks back. A send runs in a coroutine; on success it calls onSubmitted and then onClose, and
 * on failure it leaves the dialog open with an error under the field.
 */
package com.cynovex.hxtalk.history

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag

import com.cynovex.hxtalk.contacts.ContactActionFailure
import com.cynovex.hxtalk.contacts.ContactsNotice
import com.cynovex.hxtalk.ui.MessageInputFocus
import com.cynovex.hxtalk.ui.contactActionFeedback

import kotlinx.coroutines.launch

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Stateless: the caller owns the message text and the sending flag, so the dialog shows only what
 * it is given. Both the close button and outside dismissal do nothing while sending.
 */
@Composable
internal fun HistoryMessageDialog(
    name: String,
    message: String,
    sending: Boolean,
    problem: String?,
    onMessage: (String) -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
    visibleConversation: @Composable () -> Unit = {},
) {
    // The dialog cannot be dismissed while a message is being sent.
    val dismiss = remember(sending, onDismiss) { { if (!sending) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Poruka: $name") },
        text = {
            Column {
                // Content drawn above the input field; by default nothing is drawn.
                visibleConversation()
                val focusRequester = remember { FocusRequester() }
                MessageInputFocus(focusRequester, !sending)
                OutlinedTextField(
                    value = message,
                    onValueChange = remember(onMessage) {
                        {
                                // Counts code points, so a character outside the basic plane
                                // counts once even though it takes two chars. The field is
                                // controlled, so a rejected edit leaves it showing the previous
                                // value.
                                value ->
                            // Input longer than 4000 code points is ignored.
                            if (value.codePointCount(0, value.length) <= 4000) onMessage(value)
                        }
                    },
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .testTag("history-message-body"),
                    enabled = !sending,
                    label = { Text("Poruka") },
                    maxLines = 6,
                    minLines = 2,
                )
                // Null means no error row is drawn.
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onSend,
                enabled = message.isNotBlank() && !sending,
                modifier = Modifier.testTag("history-message-send"),
            ) { Text(if (sending) "Slanje…" else "Pošalji") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !sending) { Text("Zatvori") } },
    )
}

@Composable
internal fun NotificationMessageComposer(
    peer: HistoryPerson,
    name: String,
    send: suspend (HistoryPerson, String, String) -> Unit,
    onClose: () -> Unit,
    onSubmitted: () -> Unit = {},
) {
    // All of this state is keyed on peer, so switching to another person clears the draft and
    // errors and makes a new operation id.
    val text = remember(peer) { mutableStateOf("") }
    // The id is only replaced on edit, so retrying an unchanged message after a failure passes the
    // same id to send again.
    val operation = remember(peer) { mutableStateOf(UUID.randomUUID().toString()) }
    val sending = remember(peer) { mutableStateOf(false) }
    val problem = remember(peer) { mutableStateOf<String?>(null) }
    val contactProblem = remember(peer) { mutableStateOf<ContactsNotice?>(null) }
    val scope = rememberCoroutineScope()
    val onMessage = remember(text, operation, problem, contactProblem) {
        {
                value: String ->
            text.value = value
            // Each edit starts a new send operation and clears earlier errors.
            operation.value = UUID.randomUUID().toString()
            problem.value = null
            contactProblem.value = null
        }
    }
    val onSend = remember(sending, text, scope, send, peer, operation, onSubmitted, onClose, contactProblem, problem) {
        {
            // Checking the flag here stops a second tap from starting a parallel send before
            // recomposition disables the button.
            if (!sending.value && text.value.isNotBlank()) {
                sending.value = true
                scope.launch {
                    try {
                        // The field is disabled while sending, so the text read here cannot change
                        // mid-send.
                        send(peer, text.value, operation.value)
                        onSubmitted()
                        onClose()
                    } catch (cancelled: CancellationException) {
                        // Rethrown so that cancelling the scope, for example when the composer
                        // leaves composition, is not shown as a send failure.
                        throw cancelled
                    } catch (failure: ContactActionFailure) {
                        contactProblem.value = failure.notice
                    } catch (failure: Exception) {
                        problem.value = "Slanje nije potvrđeno. Provjerite vezu i pokušajte ponovno."
                    } finally {
                        // Runs on every outcome, so a failed send re-enables the field and the
                        // send button for a retry.
                        sending.value = false
                    }
                }
            }
        }
    }
    // A contact failure notice takes precedence and is formatted by contactActionFeedback;
    // otherwise the generic problem text is shown, if any.
    HistoryMessageDialog(
        name = name,
        message = text.value,
        sending = sending.value,
        problem = contactProblem.value?.let { contactActionFeedback(it) } ?: problem.value,
        onMessage = onMessage,
        onSend = onSend,
        onDismiss = onClose,
    )
}
