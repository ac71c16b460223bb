/*
 * Shows a full-screen dialog with a spinner, a status line, optional names and an end button while
 * a call is prepared. CallPreparationScreen mirrors the visible flag into a
 * MutableTransitionState, so the dialog fades in and out over 160 ms and stays composed until the
 * fade-out ends. With immediate set, the content appears at once with no fade-in.
 * CallPreparationContent holds the layout and takes defaults for both parameters.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.cynovex.hxtalk.R

@Composable
fun CallPreparationScreen(
    visible: Boolean,
    names: String,
    onEnd: () -> Unit,
    immediate: Boolean = false
) {
    // Seeded once with the first visible value, so a screen that starts visible shows without a
    // fade-in. After that, only the effect below changes it.
    val transitionState = remember { MutableTransitionState(visible) }
    // The effect runs after the frame in which visible changed. When visible turns true without
    // immediate, the early return skips that frame, and the dialog appears once targetState
    // updates.
    LaunchedEffect(visible) { transitionState.targetState = visible }

    // Keep the dialog until the fade-out has finished, unless shown immediately.
    if (!(visible && immediate) && !transitionState.currentState && !transitionState.targetState) return

    // When visible turns false, targetState goes false, but currentState stays true until the fade
    // ends, so the dialog is kept for 160 ms. Back press, outside taps and dismiss requests are
    // all ignored, so onEnd is the only way out.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // This path bypasses AnimatedVisibility, so transitionState only reaches visible here if
        // it already was, and a later hide may skip the fade-out.
        if (immediate && visible) {
            CallPreparationContent(names = names, onEnd = onEnd)
        } else {
            AnimatedVisibility(
                visibleState = transitionState,
                enter = fadeIn(tween(160)),
                exit = fadeOut(tween(160))
            ) {
                CallPreparationContent(names = names, onEnd = onEnd)
            }
        }
    }
}

@Composable
fun CallPreparationContent(
    names: String = "",
    onEnd: (() -> Unit)? = null
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("call-preparation")
    ) {
        // decorFitsSystemWindows is false, so safeDrawingPadding keeps content clear of system
        // bars. Scrolling keeps it reachable when it is taller than the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(modifier = Modifier.size(40.dp))
            // A polite live region lets screen readers announce this without interrupting.
            Text(
                text = stringResource(R.string.call_preparing),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
            // Blank or whitespace-only names add no line.
            if (names.isNotBlank()) {
                Text(
                    text = names,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // With a null onEnd no button is drawn.
            onEnd?.let {
                // 48 dp minimum height keeps a usable touch target.
                OutlinedButton(
                    onClick = it,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("call-preparation-end")
                ) {
                    Text(stringResource(R.string.call_preparing_end))
                }
            }
        }
    }
}
