/*
 * Requests focus on the given requester and shows the software keyboard once the window has focus
 * and the lifecycle is at least RESUMED. The effect reruns when any of these inputs change.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun MessageInputFocus(
    requester: FocusRequester,
    enabled: Boolean = true,
) {
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    // Remembered per requester, so it resets only when a different requester is passed. Until
    // then, focus is requested at most once.
    var requested by remember(requester) { mutableStateOf(false) }

    LaunchedEffect(requester, enabled, windowFocused, lifecycleState) {
        // Regaining window focus or returning to RESUMED relaunches the effect, but after the
        // first success this check exits early.
        if (requested || !enabled || !windowFocused || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
            return@LaunchedEffect
        }
        // Wait one frame so the target is attached before requesting focus.
        withFrameNanos { }
        requester.requestFocus()
        keyboard?.show()
        // If the effect is cancelled during the frame wait, this is never reached, so a later
        // relaunch tries again.
        requested = true
    }
}
