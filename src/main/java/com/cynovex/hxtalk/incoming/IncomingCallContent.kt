/*
 * Renders the incoming-call screen as a Compose column. A heading card shows the caller name, a
 * status line, an optional problem text and an optional recovery button. Below it, a control area
 * switches between call actions, a canned reply and a free-text draft. The current step and the
 * draft text are held in rememberSaveable, so they survive recreation. Every action goes out
 * through a callback. busy disables them all, while available, canCompose and canSendMessage
 * decide which ones are enabled. With slideAccept on the call-action step, accepting moves from a
 * button to AnswerCallSlide, which is pinned below a scrolling area.
 */
package com.cynovex.hxtalk.incoming

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.ui.MessageInputFocus
import com.cynovex.hxtalk.ui.theme.talkGreen
import com.cynovex.hxtalk.ui.theme.talkOrange

/**
 * status defaults to INCOMING or ENDED from available, and canCompose and canSendMessage default
 * to available, so callers that pass only available get consistent gating. A non-null
 * onOpenMessage or onCancelMessage replaces the internal step change for that button.
 */
@Composable
fun IncomingCallContent(
    name: String,
    available: Boolean,
    busy: Boolean,
    pulse: Boolean,
    problem: String?,
    initialMessage: Boolean = false,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onReply: (String) -> Unit,
    pendingRecovery: Boolean = false,
    onRecover: () -> Unit = {},
    onOpenMessage: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onEditingChanged: (Boolean) -> Unit = {},
    status: IncomingCallStatus = if (available) IncomingCallStatus.INCOMING else IncomingCallStatus.ENDED,
    canCompose: Boolean = available,
    canSendMessage: Boolean = available,
    onCancelMessage: (() -> Unit)? = null,
    slideAccept: Boolean = false,
) {
    // 0: call actions, 1: canned reply, otherwise: custom reply draft
    var step by rememberSaveable { mutableIntStateOf(if (initialMessage) 1 else 0) }
    // The draft is not cleared when leaving step 2, so going back to the draft shows the earlier
    // text.
    var reply by rememberSaveable { mutableStateOf("") }
    // Reports the starting step once, on first composition. For example, initialMessage = true
    // starts at step 1 and reports true. Later changes are reported only when they go through
    // edit.
    LaunchedEffect(Unit) { onEditingChanged(step != 0) }
    fun edit(next: Int) { step = next; onEditingChanged(next != 0) }
    // When pulse is requested, system animations are enabled and the call is available, the border
    // alpha swings 0.65 → 1 over 1400 ms and then reverses. In every other case it stays at 1.
    val alpha = if (pulse && ValueAnimator.areAnimatorsEnabled() && available) {
        rememberInfiniteTransition(label = "incoming-call").animateFloat(
            initialValue = 0.65f, targetValue = 1f,
            animationSpec = infiniteRepeatable(animation = tween(1400), repeatMode = RepeatMode.Reverse),
            label = "incoming-call-border",
        ).value
    } else 1f
    // Defined as a lambda so that both layouts at the bottom can place the same heading and
    // controls inside their own Column.
    val heading: @Composable () -> Unit = {
        Card(Modifier.fillMaxWidth(), border = BorderStroke(2.dp, talkGreen.copy(alpha = alpha))) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(
                    when (status) {
                        IncomingCallStatus.VERIFYING -> "Provjeravam poziv\u2026"
                        IncomingCallStatus.INCOMING -> "Dolazni HX Talk poziv"
                        IncomingCallStatus.OPENING -> "Otvaranje razgovora\u2026"
                        IncomingCallStatus.UNCONFIRMED -> "Poziv nije potvr\u0111en"
                        IncomingCallStatus.ENDED -> "Poziv vi\u0161e nije dostupan"
                        IncomingCallStatus.COMPOSING -> "Poruka"
                    },
                    color = if (status in setOf(IncomingCallStatus.VERIFYING, IncomingCallStatus.OPENING)) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else talkOrange,
                )
            }
        }
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("incoming-problem")) }
        if (pendingRecovery) OutlinedButton(onClick = onRecover, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
            Text("Preuzmi najnoviju poruku")
        }
    }
    val controls: @Composable () -> Unit = {
        when (step) {
            0 -> {
                // In slide mode the accept button is left out because AnswerCallSlide below the
                // scroll area handles accepting.
                if (!slideAccept) {
                    Button(onClick = onAccept, enabled = available && !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("incoming-accept")) {
                        Text("Prihvati")
                    }
                }
                OutlinedButton(onClick = onReject, enabled = available && !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("incoming-reject")) { Text("Odbij") }
                // When the host supplies onOpenMessage, the message flow is handed to it and the
                // internal step stays at 0. Otherwise the screen moves to the canned-reply step.
                OutlinedButton(onClick = { if (onOpenMessage != null) onOpenMessage() else edit(1) }, enabled = available && !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("incoming-message")) { Text("Pošalji poruku") }
            }
            1 -> {
                Text("Gotova poruka", fontWeight = FontWeight.Bold)
                Text("Ne mogu sada pri\u010dati, javim se kasnije.")
                // The canned text is passed to onReply exactly as displayed. This needs
                // canSendMessage, not canCompose.
                Button(onClick = { onReply("Ne mogu sada pri\u010dati, javim se kasnije.") }, enabled = canSendMessage && !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("incoming-canned")) {
                    Text("Ne mogu sada pri\u010dati, javim se kasnije.")
                }
                // Opening the free-text draft needs canCompose, so composing can be allowed while
                // sending is not.
                OutlinedButton(onClick = { edit(2) }, enabled = canCompose && !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("incoming-custom")) {
                    Text("Napiši drugačiji odgovor")
                }
                // With onCancelMessage the host decides what cancelling does and the label changes
                // to match. Without it the screen returns to the call actions via edit(0).
                TextButton(onClick = { if (onCancelMessage != null) onCancelMessage() else edit(0) }, enabled = !busy) {
                    Text(if (onCancelMessage != null) "Odustani" else "Natrag na poziv")
                }
            }
            else -> {
                // Remembered inside this branch, so the FocusRequester stays the same across
                // recompositions of the draft step and is created anew each time the step is
                // entered.
                val reference = remember { FocusRequester() }
                MessageInputFocus(reference, canCompose && !busy)
                // Recomputed on every recomposition from the current draft. It gates both the IME
                // send action and the send button.
                val valid = IncomingContract.validReply(reply)
                // The keyboard Send action repeats the button's checks (canSendMessage, not busy,
                // valid), so the two paths behave the same.
                OutlinedTextField(
                    value = reply,
                    onValueChange = { reply = it },
                    label = { Text("Poruka") },
                    modifier = Modifier.fillMaxWidth().focusRequester(reference).testTag("incoming-draft"),
                    enabled = canCompose && !busy, singleLine = false, minLines = 2, maxLines = 5,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (canSendMessage && !busy && valid) onReply(reply) }),
                )
                // Counts Unicode code points rather than UTF-16 chars, so a surrogate-pair emoji
                // counts as one. For example, 1001 code points shows the warning. This line only
                // displays the message; whether sending is blocked depends on validReply.
                if (reply.codePointCount(0, reply.length) > 1000) Text("Poruka mo\u017ee imati najvi\u0161e 1.000 znakova.", color = MaterialTheme.colorScheme.error)
                Button(onClick = { onReply(reply) }, enabled = canSendMessage && !busy && valid,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("incoming-send")) {
                    // While busy the send label changes to show a send in progress, and the button
                    // is disabled.
                    Text(if (busy) "Slanje\u2026" else "Po\u0161alji")
                }
                TextButton(onClick = { if (onCancelMessage != null) onCancelMessage() else edit(0) }, enabled = !busy) {
                    Text(if (onCancelMessage != null) "Odustani" else "Natrag na poziv")
                }
            }
        }
    }
    // Only the call-action step uses the slide layout. fillMaxSize together with weight(1f) lets
    // the scrolling part take the leftover height, which keeps the slide at the bottom.
    if (slideAccept && step == 0) {
        Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                heading()
                controls()
            }
            // Enabled under the same condition as the accept button it replaces.
            AnswerCallSlide(available && !busy, onAccept)
        }
    } else {
        // In every other case there is a single scrolling column that fills the width only, with
        // the same 12 dp spacing.
        Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            heading()
            controls()
        }
    }
}
