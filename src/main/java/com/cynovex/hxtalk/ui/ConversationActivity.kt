/*
 * Renders one green status line per row that ActivityPresentation.rows derives from items and
 * self, with trailing dots that animate on a shared timer. When there are no rows, nothing is
 * drawn and the dot timer is not started. One LaunchedEffect, keyed on Unit, updates a single dots
 * counter that every row reads.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.delay

/** Shows "name — Tipka..." for each active author. Dots cycle 1..3. */
@Composable
internal fun ConversationActivity(items: List<ActivityIndicatorLine>, self: String? = null) {
    val rows = ActivityPresentation.rows(items, self)
    if (rows.isEmpty()) return
    var dots by remember { mutableIntStateOf(1) }
    LaunchedEffect(Unit) {
        while (true) {
            // Every 400 ms the count steps 1, 2, 3 and then back to 1, because (3 % 3) + 1 = 1.
            delay(400); dots = (dots % 3) + 1
        }
    }
    Column(modifier = Modifier.fillMaxWidth().testTag("conversation-activity")) {
        // Each row is keyed by its author, so rows keep their own composition when the list
        // changes, and each gets an author-specific test tag.
        rows.forEach { row ->
            key(row.author) {
                Row(modifier = Modifier.fillMaxWidth().testTag("activity-${row.author}")) {
                    // The name takes a weight without filling the row, so a long name is cut off
                    // with an ellipsis while the status text keeps its full width.
                    Text(
                        text = row.name,
                        color = Color(0xFF32B66A),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    // A kind of "speaking" shows "Govori", and every other kind shows "Tipka".
                    Text(
                        text = " — ${if (row.kind == "speaking") "Govori" else "Tipka"}" + ".".repeat(dots),
                        color = Color(0xFF32B66A),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
