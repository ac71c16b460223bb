/*
 * Renders a row of icon buttons for calling and messaging, plus a delete button only when a delete
 * callback is given. The buttons are built once as a RowScope lambda and placed into one of two
 * containers, chosen by the layout and by whether delete is present. FOOTER without delete insets
 * the row by a share of the measured width. Every other case uses a plain Row whose width and
 * spacing depend on whether the layout is SPREAD.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R

@Composable
fun CommunicationActions(
    onCall: () -> Unit,
    onMessage: () -> Unit,
    onDelete: (() -> Unit)? = null,
    callEnabled: Boolean = true,
    messageEnabled: Boolean = true,
    deleteEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    layout: CommunicationActionLayout = CommunicationActionLayout.COMPACT,
    deleteDescription: String? = null,
) {
    // Built as a RowScope extension so that weight() is available to FOOTER buttons, and so the
    // same content can feed either Row below.
    val buttons: @Composable RowScope.() -> Unit = {
        val buttonModifier = if (layout == CommunicationActionLayout.FOOTER) {
            // In FOOTER, call and message take equal shares of the row's remaining width, with a
            // height of at least 48dp.
            Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
        } else {
            Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)
        }
        IconButton(
            onClick = onCall,
            modifier = buttonModifier.testTag("communication-call"),
            enabled = callEnabled,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_call_notification),
                contentDescription = stringResource(R.string.communication_call),
                tint = if (callEnabled) {
                    MaterialTheme.colorScheme.primary
                } else {
                    // A disabled button's icon uses onSurface at 38% alpha instead of the primary
                    // color.
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                },
            )
        }
        IconButton(
            onClick = onMessage,
            modifier = buttonModifier.testTag("communication-message"),
            enabled = messageEnabled,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_conversation),
                contentDescription = stringResource(R.string.communication_message),
                tint = if (messageEnabled) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                },
            )
        }
        if (onDelete != null) {
            if (layout == CommunicationActionLayout.COMPACT) {
                // Only COMPACT adds this spacer. Because spacedBy(8.dp) also puts 8dp on each side
                // of it, the gap between message and delete becomes 24dp.
                Spacer(Modifier.width(8.dp))
            }
            // The delete button never takes weight. In FOOTER with delete, it keeps its minimum
            // size while call and message share the rest of the row.
            IconButton(
                onClick = onDelete,
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .testTag("communication-delete"),
                enabled = deleteEnabled,
            ) {
                // No tint is set, so this icon follows the IconButton's own content color,
                // including when disabled.
                Icon(
                    painter = painterResource(R.drawable.ic_delete_history),
                    contentDescription = deleteDescription ?: stringResource(R.string.communication_delete),
                )
            }
        }
    }

    // Only this case needs BoxWithConstraints, because the inset depends on the measured maxWidth.
    if (layout == CommunicationActionLayout.FOOTER && onDelete == null) {
        // Example: with 360dp available, the padding is 60dp per side, leaving 240dp that call and
        // message split into 120dp each.
        BoxWithConstraints(modifier.fillMaxWidth()) {
            // Inset the row by a sixth of the available width on each side.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = maxWidth / 6),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                content = buttons,
            )
        }
    } else {
        // This branch covers COMPACT, SPREAD, and FOOTER with delete. Here the caller's modifier
        // goes on the Row, while in the branch above it goes on the outer box.
        Row(
            modifier = if (layout == CommunicationActionLayout.SPREAD) {
                modifier.fillMaxWidth()
            } else {
                modifier
            },
            horizontalArrangement = if (layout == CommunicationActionLayout.SPREAD) {
                // SpaceBetween places the first button at the start and the last at the end, with
                // equal gaps between them.
                Arrangement.SpaceBetween
            } else {
                Arrangement.spacedBy(8.dp)
            },
            verticalAlignment = Alignment.Top,
            content = buttons,
        )
    }
}
