/*
 * Draws the conversation-finished snackbar in two forms: a live SnackbarHost fed by a caller-owned
 * SnackbarHostState, and a static reservation that is always drawn. Both render through
 * CompletionSnackbar, so they share the rounded orange container and black content, and both apply
 * the same 16 dp horizontal and 12 dp vertical padding.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.ui.theme.talkOrange

@Composable
fun ConversationCompletionHost(state: SnackbarHostState) {
    // A snackbar appears here only after the caller calls showSnackbar on state; this host just
    // renders whichever one the state currently holds.
    SnackbarHost(
        hostState = state,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        snackbar = { data -> CompletionSnackbar(data) },
    )
}

@Composable
private fun CompletionSnackbar(data: SnackbarData, modifier: Modifier = Modifier) {
    Snackbar(
        snackbarData = data,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        containerColor = talkOrange,
        contentColor = Color.Black,
        actionColor = Color.Black,
        dismissActionContentColor = Color.Black,
    )
}

/**
 * With no action label and no dismiss action, Snackbar draws the message alone.
 */
private class CompletionSnackbarVisuals(override val message: String) : SnackbarVisuals {
    override val actionLabel: String? = null
    override val withDismissAction: Boolean = false
    override val duration: SnackbarDuration = SnackbarDuration.Short
}

// Shows the completion snackbar statically, with its semantics cleared for accessibility services.
@Composable
fun ConversationCompletionReservation() {
    val message = stringResource(R.string.conversation_finished)
    // Keyed on message, so a new data object is built only when the resolved string changes.
    val data = remember(message) { ReservationSnackbarData(message) }
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) { CompletionSnackbar(data = data) }
}

private class ReservationSnackbarData(message: String) : SnackbarData {
    override val visuals: SnackbarVisuals = CompletionSnackbarVisuals(message)

    /**
     * Both are no-ops because this data belongs to no SnackbarHostState, so nothing waits on a
     * dismissal or an action.
     */
    override fun dismiss() = Unit

    override fun performAction() = Unit
}
