/*
 * Renders call details as a full-width column, spaced 6 dp, that scrolls vertically once it
 * reaches the height from LocalCallDetailsLimit.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun CallDetailsPanel(
    expanded: Boolean,
    content: @Composable ColumnScope.() -> Unit
) {
    // When collapsed nothing is composed, so the content does not run and the remembered scroll
    // position is dropped.
    if (!expanded) return
    val maximumHeight = LocalCallDetailsLimit.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maximumHeight)
            .verticalScroll(rememberScrollState())
            .testTag("call-expanded-details"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
