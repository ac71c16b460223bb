/*
 * Shows the account's test credit balance and opens a credits overview dialog from it. All three
 * composables collect the same account.testCredits.state flow, so they recompose together when it
 * changes. The exhaustion notice and the balance button each keep their own saveable open flag.
 * Tapping either one sets the flag and launches a refresh, and the dialog then sends refresh and
 * top-up requests back to testCredits. Dismissing the dialog clears only the flag of the
 * composable that opened it.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.account.AccountViewModel
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
internal fun AccountCreditsExhaustionNotice(account: AccountViewModel) {
    val state by account.testCredits.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the dialog open across configuration changes and activity recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    // The notice appears only when a balance is known and marked paused, so a null balance or an
    // unpaused one renders nothing here.
    state.balance?.takeIf { it.paused }?.let {
        CreditExhaustionNotice(
            text = "Krediti su potrošeni. Dopunite za nastavak govora. Tekst i slušanje ostaju dostupni.",
            modifier = Modifier.testTag("call-credits-empty"),
            onClick = {
                open = true
                scope.launch { account.testCredits.refresh() }
            },
        )
    }
    // The dialog stays in composition only while open is true, and its dismiss lambda resets the
    // flag.
    if (open) AccountCreditsDialog(account) { open = false }
}

@Composable
private fun AccountCreditsDialog(account: AccountViewModel, onDismiss: () -> Unit) {
    val state by account.testCredits.state.collectAsStateWithLifecycle()
    // This scope belongs to the dialog's composition, so any refresh it launches is cancelled when
    // the dialog closes.
    val scope = rememberCoroutineScope()
    CreditsOverviewDialog(
        state = state,
        onDismiss = onDismiss,
        onRefresh = { scope.launch { account.testCredits.refresh() } },
        onTopup = { euros -> account.testCredits.topup(euros) },
    )
}

/**
 * Test credit balance of the account.
 *
 * Compact mode shows the participant count and the balance in a text button
 * (only once a balance is known); otherwise the lobby credits button is shown.
 * Tapping refreshes the balance and opens the credits overview dialog.
 */
@Composable
fun AccountTestCredits(
    account: AccountViewModel,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    participants: Int = 0,
) {
    val state by account.testCredits.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var open by rememberSaveable { mutableStateOf(false) }
    // The default locale is read on each recomposition and passed to creditBalanceLabel to format
    // the total.
    val locale = Locale.getDefault()

    if (compact) {
        // In compact mode nothing is drawn until a balance exists, but the dialog below can still
        // show if open was restored.
        if (state.balance != null) {
            TextButton(
                onClick = {
                    open = true
                    scope.launch { account.testCredits.refresh() }
                },
                modifier = modifier.heightIn(min = 48.dp),
                contentPadding = PaddingValues(0.dp),
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = stringResource(R.string.call_participants_count, participants),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A property read through a delegate cannot be smart-cast, so the non-null
                    // check above is restated with !!.
                    Text(
                        text = "Krediti · ${creditBalanceLabel(state.balance!!.total, locale)}",
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    } else {
        // The full-size button gets a nullable total, so it is shown even before any balance has
        // loaded.
        LobbyCreditsButton(
            balance = state.balance?.total,
            onClick = {
                open = true
                scope.launch { account.testCredits.refresh() }
            },
        )
    }

    if (open) AccountCreditsDialog(account) { open = false }
}
