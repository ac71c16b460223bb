/*
 * Fires onAction at most once per action value, as soon as IncomingEntryPolicy.automaticAction
 * approves, re-checking when the action, confirmation, availability or lifecycle state changes.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun IncomingAutomaticAction(
    action: String,
    confirmed: Boolean,
    available: Boolean,
    onAction: () -> Unit
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holds the full lifecycle state, which is reduced to an at-least-RESUMED flag when the policy
    // is asked.
    val resumed by lifecycle.currentStateFlow.collectAsState()
    // Reset per action so each action is dispatched at most once.
    var dispatched by remember(action) { mutableStateOf(false) }
    // Lets the effect call the newest callback without restarting when only onAction changes.
    val latestOnAction by rememberUpdatedState(onAction)

    LaunchedEffect(
        action,
        confirmed,
        available,
        resumed
    ) {
        if (!dispatched && IncomingEntryPolicy.automaticAction(
                action,
                confirmed,
                available,
                resumed.isAtLeast(Lifecycle.State.RESUMED)
            )
        ) {
            // Set before the call so a restart caused by the callback's own state changes cannot
            // dispatch again.
            dispatched = true
            latestOnAction()
        }
    }
}
