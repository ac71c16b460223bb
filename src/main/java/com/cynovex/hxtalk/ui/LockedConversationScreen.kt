/*
 * Renders a restricted lock-screen conversation for the one call named by a LockedAnswerGrant: the
 * call panel always appears once the session is owned, and the text panel appears only while that
 * call is held and not terminal. Each composition works out whether the current call matches the
 * grant and whether the signed-in account and session match it. A LaunchedEffect closes the locked
 * UI on an account change, on a different held call, or when a call resumes after the granted call
 * was held. Fallback states offer a back action that cancels the answer and then closes.
 */
package com.cynovex.hxtalk.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.account.AccountCallingState
import com.cynovex.hxtalk.account.AccountState
import com.cynovex.hxtalk.account.AccountStep
import com.cynovex.hxtalk.incoming.IncomingActions
import com.cynovex.hxtalk.incoming.LockedAnswerGrant
import com.cynovex.hxtalk.incoming.LockedCallUi
import com.cynovex.hxtalk.incoming.incomingContext

@Composable
internal fun LockedConversationScreen(
    activity: Activity,
    scope: LockedAnswerGrant,
    auth: AccountState,
    call: AccountCallingState?,
    callPanel: @Composable (Boolean) -> Unit,
    textPanel: @Composable () -> Unit,
) {
    val sameCall = call?.call?.id == scope.action.call
    // Any exception from the context lookup or the session match counts as not owned.
    val ownedSession = auth.step == AccountStep.HOME &&
        auth.profile?.account == scope.action.account &&
        runCatching { incomingContext(activity).session.matchesContext(scope.action.account, scope.action.session) }
            .getOrDefault(false)
    // Keyed by the grant nonce, so a new grant starts with the flag cleared; rememberSaveable
    // keeps it across activity recreation.
    var wasHeld by rememberSaveable(scope.nonce) { mutableStateOf(false) }
    // The effect restarts whenever a key changes, reading sameCall from the composition that
    // launched it.
    LaunchedEffect(call?.held, call?.ending, call?.call?.id, call?.call?.terminal, auth.step, auth.profile?.account) {
        if (sameCall && call?.held == true) wasHeld = true
        when {
            // A null profile does not close the UI; only a different account or the PHONE step
            // does.
            auth.step == AccountStep.PHONE ||
                auth.profile.let { it != null && it.account != scope.action.account } -> LockedCallUi.close(activity, scope)
            call?.held == true && !sameCall -> LockedCallUi.close(activity, scope)
            // Example: the granted call was held, so wasHeld is true; it then resumes with held
            // false and ending false, so the UI closes, while an ending call leaves it open.
            wasHeld && call != null && !call.held && !call.ending -> LockedCallUi.close(activity, scope)
        }
    }
    // Runs after every successful recomposition, so restricted mode is re-applied each time.
    SideEffect { LockedCallUi.showRestricted(activity, scope) }
    Surface(modifier = Modifier.fillMaxSize().testTag("locked-conversation-only")) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("HX Talk", style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = {
                    LockedCallUi.unlock(activity)
                }) { Text("Otključaj i otvori aplikaciju") }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val ui = call
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The same fallback shows when the session is not owned or another call is
                    // held.
                    if (!ownedSession || (ui?.held == true && !sameCall)) {
                        Text("Priprema razgovora…")
                        TextButton({
                            IncomingActions.cancelAnswer(scope.action.account, scope.action.call)
                            LockedCallUi.close(activity, scope)
                        }) { Text("Nazad") }
                    } else {
                        CompositionLocalProvider(
                            LocalCallDetailsLimit provides (this@BoxWithConstraints.maxHeight * 0.45f - 56.dp).coerceIn(32.dp, 240.dp),
                        ) { callPanel(sameCall && ui != null && ui.held && ui.call?.terminal == false) }
                        if (sameCall && ui != null && ui.held && ui.call?.terminal == false) {
                            Box(Modifier.weight(1f).fillMaxWidth()) { textPanel() }
                        } else {
                            Text("Priprema razgovora…")
                            TextButton({
                                // The answer is cancelled before the locked UI is closed.
                                IncomingActions.cancelAnswer(scope.action.account, scope.action.call)
                                LockedCallUi.close(activity, scope)
                            }) { Text("Nazad") }
                        }
                    }
                }
            }
        }
    }
}
