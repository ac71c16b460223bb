/*
 * Places the content slot at the top of the incoming size and draws the notice over its bottom
 * edge. When a reservation slot is given, the content shrinks by the taller of the notice and
 * reservation heights, so the notice cannot cover it. The reservation is measured only for its
 * height; it is never placed and its semantics are cleared.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints

@Composable
fun NoticeContentLayout(
    notice: @Composable (() -> Unit)? = null,
    reservation: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Keyed on reservation because the policy reads whether it is null; without the key, a stale
    // capture would keep the old decision.
    val measurePolicy = remember(reservation) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            val boundedConstraints = Constraints(
                minWidth = width,
                maxWidth = width,
                minHeight = 0,
                maxHeight = height
            )
            // Indices follow the order of the three Boxes below: 0 content, 1 notice, 2
            // reservation.
            val noticePlaceable = measurables[1].measure(boundedConstraints)
            val reservedPlaceable = measurables[2].measure(boundedConstraints)
            // With a reservation, the content keeps clear of the taller of the shown notice and the reserved one.
            val reserved = reservation
                ?.let { maxOf(noticePlaceable.height, reservedPlaceable.height).coerceAtMost(height) }
                ?: 0
            // Example: height 800, notice 120, reservation 200 gives content height 600, and the
            // notice is placed at y 680.
            val safeContentPlaceable = measurables[0].measure(
                Constraints.fixed(width = width, height = height - reserved)
            )

            layout(width, height) {
                safeContentPlaceable.placeRelative(0, 0)
                noticePlaceable.placeRelative(0, height - noticePlaceable.height)
            }
        }
    }

    Layout(
        content = {
            Box(modifier = Modifier.testTag("notice-safe-content")) {
                content()
            }
            Box {
                notice?.invoke()
            }
            Box(modifier = Modifier.clearAndSetSemantics { }) {
                reservation?.invoke()
            }
        },
        measurePolicy = measurePolicy
    )
}
