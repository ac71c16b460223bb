/*
 * Renders a swipe-to-answer control: a coloured pill-shaped track with a round handle that follows
 * horizontal drags, plus keyboard and accessibility-click paths to the same accept action.
 * Gesture, key and semantics handlers all drive one remembered AnswerSlideState. A separate
 * progressState float mirrors its progress so the handle offset can be read during layout. The
 * accept callback is held through rememberUpdatedState, so the remembered handlers always call the
 * newest onAccept. When the control becomes disabled, the slide state and the handle position are
 * reset together.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.ui.theme.talkOrange
import kotlin.math.roundToInt

/** Swipe-to-answer slider. */
@Composable
fun AnswerCallSlide(
    enabled: Boolean,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Survives recomposition, so a drag in progress is not lost when the parent passes new
    // arguments.
    val slideState = remember { AnswerSlideState() }
    val progressState = remember { mutableFloatStateOf(0f) }
    val onAcceptState = rememberUpdatedState(onAccept)
    val layoutDirection = LocalLayoutDirection.current
    // True under right-to-left layout; it flips the drag sign and the handle's arrow glyph.
    val occurrenceGuardrail = layoutDirection == LayoutDirection.Rtl
    // Keyed on enabled, so it also runs on first composition; only the disabled case clears the
    // slide and snaps the handle back to the start.
    LaunchedEffect(enabled) {
        if (!enabled) {
            slideState.reset()
            progressState.floatValue = 0f
        }
    }
    val containerColor = if (enabled) talkOrange else MaterialTheme.colorScheme.surfaceVariant
    // BoxWithConstraints exposes maxWidth, which sets the travel distance of the handle.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(containerColor)
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val handleSizePx = with(density) { 56.dp.toPx() }
        val paddingPx = with(density) { 4.dp.toPx() }
        // Remembered on its inputs so the semantics lambda is rebuilt only when enabled or the
        // state objects change.
        val semanticsBlock: SemanticsPropertyReceiver.() -> Unit = remember(enabled, slideState, onAcceptState) {
            {
                role = Role.Button
                contentDescription = "Prihvati poziv"
                stateDescription = "Povuci za prihvat"
                if (!enabled) {
                    disabled()
                }
                // Lets accessibility services accept without dragging; tryAccept's Boolean reports
                // whether the action was handled.
                onClick(label = "Prihvati poziv") {
                    tryAccept(slideState, enabled, onAcceptState)
                }
            }
        }
        // Fires only on KeyUp, so a held key that repeats KeyDown does not accept more than once;
        // other keys return false so they keep propagating.
        val onKey: (KeyEvent) -> Boolean = remember(slideState, enabled, onAcceptState) {
            { event ->
                val accepted = event.type == KeyEventType.KeyUp &&
                    (event.key == Key.Enter || event.key == Key.Spacebar || event.key == Key.DirectionCenter)
                if (accepted) {
                    tryAccept(slideState, enabled, onAcceptState)
                } else {
                    false
                }
            }
        }
        val handler: PointerInputEventHandler = remember(enabled, slideState, widthPx, handleSizePx, occurrenceGuardrail, onAcceptState, paddingPx) {
            PointerInputEventHandler {
                // When disabled the handler installs no detector, so drags on the track do
                // nothing.
                if (enabled) {
                    detectHorizontalDragGestures(
                        onDragStart = { position ->
                            slideState.begin(position.x, widthPx, handleSizePx, occurrenceGuardrail)
                        },
                        onDragEnd = {
                            val accepted = slideState.release(enabled)
                            progressState.floatValue = 0f
                            if (accepted) {
                                // Progress has already been set to zero above, so the handle
                                // returns to the start whether or not release accepted.
                                onAcceptState.value()
                            }
                        },
                        onDragCancel = {
                            slideState.cancel()
                            progressState.floatValue = 0f
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val delta = if (occurrenceGuardrail) -dragAmount else dragAmount
                            slideState.drag(delta, widthPx - handleSizePx - 2f * paddingPx)
                            progressState.floatValue = slideState.progress
                        }
                    )
                }
            }
        }
        val slideModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .testTag("incoming-accept-slide")
            .semantics(mergeDescendants = true, properties = semanticsBlock)
            .onKeyEvent(onKey)
            .focusable(enabled = enabled)
            .pointerInput(enabled, occurrenceGuardrail, widthPx, block = handler)
        Box(modifier = slideModifier, contentAlignment = Alignment.Center) {
            // The 64dp side padding is wider than the 56dp handle plus its 4dp inset, so the label
            // never sits under the handle at rest.
            Text(
                text = "Povuci za prihvat",
                modifier = Modifier.padding(horizontal = 64.dp, vertical = 12.dp),
                color = if (enabled) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(4.dp)
                    .offset {
                        // Progress scales the travel length. For example, at 360px width, a 56px
                        // handle and 4px padding, the travel is 296px, so progress 0.5 gives an
                        // offset of 148px. Reading the float inside the offset lambda changes only
                        // layout, with no recomposition.
                        val offsetPx = progressState.floatValue * (widthPx - handleSizePx - 2f * paddingPx)
                        IntOffset(offsetPx.roundToInt(), 0)
                    }
                    .size(56.dp),
                shape = RoundedCornerShape(28.dp),
                color = if (enabled) Color.White else MaterialTheme.colorScheme.surface
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = if (occurrenceGuardrail) "‹" else "›",
                        color = Color.Black,
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
            }
        }
    }
}

/**
 * Shared by the key and accessibility paths; accessibleAccept decides whether to fire, and the
 * Boolean tells the caller whether the event was consumed.
 */
private fun tryAccept(
    slideState: AnswerSlideState,
    enabled: Boolean,
    onAcceptState: State<() -> Unit>
): Boolean {
    return if (slideState.accessibleAccept(enabled)) {
        onAcceptState.value.invoke()
        true
    } else false
}
