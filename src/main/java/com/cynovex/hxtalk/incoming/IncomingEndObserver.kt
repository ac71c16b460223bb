/*
 * A composable that calls onClose at most once per composition, when IncomingEndPolicy allows the
 * incoming screen to close.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

@Composable
fun IncomingEndObserver(
    ended: Boolean,
    ownerMatches: Boolean,
    busy: Boolean,
    pendingReply: Boolean,
    editing: Boolean,
    action: String,
    onClose: () -> Unit,
) {
    // handled stops a ready value that turns false and then true again from closing twice.
    var handled by remember { mutableStateOf(false) }
    // The effect is keyed only on ready, yet still calls the newest onClose without restarting.
    val currentClose by rememberUpdatedState(onClose)
    val ready = IncomingEndPolicy.close(
        ended,
        ownerMatches,
        busy,
        pendingReply,
        editing,
        action,
    )
    LaunchedEffect(ready) {
        if (ready && !handled) {
            handled = true
            currentClose()
        }
    }
}
