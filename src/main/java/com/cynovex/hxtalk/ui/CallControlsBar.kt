/*
 * Draws one full-width row of in-call controls, whose state all comes in through parameters and
 * whose actions all go out through callbacks, so this code holds no state of its own. The order
 * from start to end is fixed. A label slot comes first and takes the spare width, then the audio
 * output control and an optional leave button. The end button follows, then an optional invite
 * button, and the expand/collapse toggle always comes last.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.ui.theme.talkOrange

/**
 * A static composition local with a default of 240 dp, used wherever no provider supplies a value;
 * changing a provided value recomposes the whole subtree beneath the provider.
 */
internal val LocalCallDetailsLimit = staticCompositionLocalOf { 240.dp }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CallControlsBar(
    expanded: Boolean,
    onToggle: () -> Unit,
    count: Int,
    hearing: Boolean,
    media: CallState,
    onRoute: (String?) -> Unit,
    canLeave: Boolean,
    onLeave: () -> Unit,
    onEnd: () -> Unit,
    canInvite: Boolean,
    inviteEnabled: Boolean,
    onInvite: () -> Unit,
    endAll: Boolean,
    creditContent: (@Composable (Modifier) -> Unit)? = null,
) {
    // A local helper that wraps an icon button in a plain tooltip; one label string serves as both
    // the tooltip text and the icon's content description, and the tag lets tests find the button.
    @Composable
    fun action(
        label: String,
        icon: Int,
        tag: String,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ) {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(label) } },
            state = rememberTooltipState(),
        ) {
            // The minimum size makes each button at least 48 by 48 dp, however small its icon is.
            IconButton(
                onClick = onClick,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag(tag),
                enabled = enabled,
            ) { Icon(painterResource(icon), label) }
        }
    }
    Row(
        Modifier.fillMaxWidth().testTag("call-essential-controls"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Without a credit slot the participant count is shown; weight(1f) lets the label fill the
        // leftover width so the buttons sit at the end, and ellipsis keeps it on one line.
        if (creditContent == null) {
            Text(
                stringResource(R.string.call_participants_count, count),
                Modifier.weight(1f).padding(top = 14.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The slot is given the weighted modifier and must apply it to take the same space as
            // the count text.
            creditContent(Modifier.weight(1f))
        }
        // Media state, the hearing flag and the route callback are passed through, along with a
        // fixed true argument.
        CallAudioOutput(media, hearing, onRoute, true)
        // The leave button is left out of the row entirely, not disabled, when canLeave is false.
        if (canLeave) {
            action("Izađi iz razgovora", R.drawable.ic_call_leave, "call-leave", onClick = onLeave)
        }
        // endAll picks one of two labels, and the chosen one is used for both the tooltip and the
        // icon description.
        val endLabel = if (endAll) "Završi za sve" else "Prekini"
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(endLabel) } },
            state = rememberTooltipState(),
        ) {
            // The end button is always shown and is filled with talkOrange, unlike the plain icon
            // buttons.
            FilledIconButton(
                onClick = onEnd,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).testTag("call-end"),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = talkOrange),
            ) { Icon(painterResource(R.drawable.ic_call_end), endLabel) }
        }
        // canInvite decides whether the button exists and inviteEnabled whether it responds, so
        // true with false gives a visible but disabled button.
        if (canInvite) action(
            stringResource(R.string.call_add_participant),
            R.drawable.ic_person_add,
            "add-call-participant",
            inviteEnabled,
            onInvite,
        )
        // expanded picks both the string and the icon; for example, true shows the collapse text
        // and the collapse icon.
        action(
            stringResource(if (expanded) R.string.call_controls_collapse else R.string.call_controls_expand),
            if (expanded) R.drawable.ic_collapse_call else R.drawable.ic_expand_call,
            "call-details-toggle",
            onClick = onToggle,
        )
    }
}
