package com.cynovex.hxtalk.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.cynovex.hxtalk.contacts.ContactAlphabetIndex

@Composable
private fun AlphabetRail(index: ContactAlphabetIndex, modifier: Modifier, onSelect: (String) -> Unit, onRelease: () -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    // Read through state so the gesture loop, restarted only when index changes, calls the latest
    // callbacks.
    val select by rememberUpdatedState(onSelect)
    val release by rememberUpdatedState(onRelease)
    BoxWithConstraints(modifier) {
        // How many letter rows of 16 units (scaled by the font scale) fit into the rail.
        val capacity = (maxHeight.value / (16f * fontScale)).toInt().coerceAtLeast(1)

        // Ceiling of sections over capacity, at least 1; e.g. 26 sections with room for 10 rows
        // gives (26 + 9) / 10 = 3.
        val step = ((index.sections.size + capacity - 1) / capacity).coerceAtLeast(1)
        Column(Modifier.fillMaxSize().pointerInput(index) {
            awaitEachGesture {
                val bounds = size.height.toFloat()
                // With no height or no sections the gesture ends without selecting or calling
                // release.
                if (bounds <= 0f || index.sections.isEmpty()) return@awaitEachGesture
                // Clamping below 1 keeps the index under sections.size when the finger is on or
                // past the bottom edge; above the top selects the first section.
                fun report(y: Float) = select(
                    index.sections[((y / bounds).coerceIn(0f, 0.999999f) * index.sections.size).toInt()].letter
                )
                val down = awaitFirstDown(requireUnconsumed = true)
                report(down.position.y); down.consume(); var active = true
                while (active) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id }
                    // A lifted or vanished pointer ends the drag, then release runs once.
                    if (change == null || !change.pressed) active = false
                    else if (change.position != change.previousPosition) { report(change.position.y); change.consume() }
                }
                release()
            }
        }, horizontalAlignment = Alignment.CenterHorizontally) {
            // Every section gets an equal-weight row, so touch height maps linearly onto the list
            // even when labels are skipped.
            index.sections.forEachIndexed { position, section ->
                Box(
                    Modifier.weight(1f).fillMaxWidth().semantics {
                        contentDescription = "Kontakti: ${section.letter}"
                        // A semantic click selects and releases at once, like a tap.
                        onClick(label = "Skoči na ${section.letter}") { select(section.letter); release(); true }
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // Only every step-th letter (and the last one) gets a label when they don't all fit.
                    if (position == index.sections.lastIndex || (position % step == 0 && position <= index.sections.lastIndex - step)) {
                        // With step 3 and 26 sections, labels go to 0, 3, …, 21 and 25; 24 is
                        // skipped so no label sits closer than step to the last one.
                        Text(
                            section.letter,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 12.sp,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
