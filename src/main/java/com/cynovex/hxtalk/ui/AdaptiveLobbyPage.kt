/*
 * Renders a vertically scrolling lobby page of four stacked sections: a title, content before the
 * participants, the participants and content after them. Each section is subcomposed and measured
 * at the full width minus side insets. The participants are measured once at regular spacing so
 * that LobbyLayoutPolicy can pick a spacing for the viewport height. They are then composed again
 * with that spacing. Sections with zero height are skipped, and the rest are placed top to bottom,
 * separated by the chosen padding and gap.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp

@Composable
fun AdaptiveLobbyPage(
    title: String,
    beforeParticipants: @Composable ColumnScope.() -> Unit = {},
    participants: @Composable (LobbySpacing) -> Unit,
    afterParticipants: @Composable ColumnScope.() -> Unit = {},
) {
    val scrollState = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Read here because verticalScroll gives the inner layout an unbounded max height, so the
        // real viewport height is only available outside it.
        val viewportHeight = constraints.maxHeight
        SubcomposeLayout(
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .testTag("lobby-scroll")
        ) { constraints ->
            val horizontalInset = 20.dp.roundToPx()
            // Two 20dp insets can exceed a narrow width, and Constraints.fixedWidth rejects a
            // negative width, so the result is clamped to 0.
            val contentWidth = (constraints.maxWidth - horizontalInset * 2)
                .coerceAtLeast(0)
            val fixedContentWidth = Constraints.fixedWidth(contentWidth)
                .copy(maxHeight = Constraints.Infinity)

            // Each slot key is subcomposed once per pass, and single() needs exactly one root
            // layout, which is why every section is wrapped in a Column, Box or Spacer.
            fun measureSection(
                slot: LobbyPart,
                content: @Composable () -> Unit,
            ): Placeable = subcompose(slot, content).single().measure(fixedContentWidth)

            val titlePlaceable = measureSection(LobbyPart.Title) {
                // A zero-height Spacer keeps one root for single() and lets the visibility filter
                // below drop the title.
                if (title.isBlank()) {
                    Spacer(Modifier.height(0.dp))
                } else {
                    Text(
                        text = title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
            val beforePlaceable = measureSection(LobbyPart.Before) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), content = beforeParticipants)
            }
            val afterPlaceable = measureSection(LobbyPart.After) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = afterParticipants)
            }
            // Measure the cards at regular spacing first to decide which spacing fits the viewport.
            val regularMeasurePlaceable = measureSection(LobbyPart.CardMeasurement) {
                // This copy is only measured and never placed. Its semantics are emptied so it
                // adds nothing to accessibility or tests.
                Box(Modifier.clearAndSetSemantics { }) {
                    participants(LobbySpacing.Regular)
                }
            }
            val normalContentHeight = LobbyLayoutPolicy.contentHeight(
                heights = listOf(
                    titlePlaceable.height,
                    beforePlaceable.height,
                    regularMeasurePlaceable.height,
                    afterPlaceable.height,
                ),
                padding = LobbySpacing.Regular.pagePadding.dp.roundToPx(),
                gap = LobbySpacing.Regular.pageGap.dp.roundToPx(),
            )
            val spacing = LobbyLayoutPolicy.spacing(
                availableHeight = viewportHeight,
                normalContentHeight = normalContentHeight,
            )
            // Composed again in its own slot so the cards actually use the chosen spacing. The tag
            // reads, for example, "lobby-spacing-regular".
            val participantsPlaceable = measureSection(LobbyPart.Participants) {
                Box(Modifier.testTag("lobby-spacing-${spacing.name.lowercase()}")) {
                    participants(spacing)
                }
            }
            // Empty sections are dropped so they take no gap.
            val visibleParts = listOf(titlePlaceable, beforePlaceable, participantsPlaceable, afterPlaceable)
                .filter { it.height > 0 }
            val pagePadding = spacing.pagePadding.dp.roundToPx()
            val pageGap = spacing.pageGap.dp.roundToPx()
            val measuredContentHeight = LobbyLayoutPolicy.contentHeight(
                heights = visibleParts.map { it.height },
                padding = pagePadding,
                gap = pageGap,
            )

            layout(
                width = constraints.maxWidth,
                height = constraints.constrainHeight(measuredContentHeight),
            ) {
                // For example, with padding 24px, gap 16px and section heights 40px and 100px, the
                // sections are placed at y = 24 and y = 80.
                var y = pagePadding
                visibleParts.forEach { placeable ->
                    placeable.placeRelative(horizontalInset, y)
                    y += placeable.height + pageGap
                }
            }
        }
    }
}
