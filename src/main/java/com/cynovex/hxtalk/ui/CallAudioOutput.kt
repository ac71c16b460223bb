/*
 * Renders the in-call speaker toggle, as an icon button in the compact layout or a filter chip
 * otherwise. The route state comes from CallAudioRoutes.speaker, and both forms report a tap by
 * passing the speaker's target id to onSelect.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.call.CallAudioRoutes
import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.ui.theme.talkOrange

/** The speaker chip's label. */
@Composable
internal fun CallAudioOutputLabel() {
    Text(stringResource(R.string.audio_speaker))
}

@Composable
internal fun CallAudioOutput(
    media: CallState,
    hearing: Boolean,
    onSelect: (String?) -> Unit,
    compact: Boolean = false,
) {
    // Nothing is drawn when hearing is false.
    if (!hearing) return
    val speaker = CallAudioRoutes.speaker(media)
    // This on/off text is the accessibility state description and, in the compact form, also the
    // icon's content description.
    val state = stringResource(
        if (speaker.selected) R.string.audio_speaker_on else R.string.audio_speaker_off,
    )
    if (compact) {
        // Icon-only speaker toggle for the compact layout.
        IconToggleButton(
            checked = speaker.selected,
            onCheckedChange = { if (speaker.enabled) onSelect(speaker.targetId) },
            modifier = Modifier.testTag("call-speaker").semantics { stateDescription = state },
            enabled = speaker.enabled,
        ) {
            // The icon turns talkOrange when the speaker is selected and otherwise uses the
            // theme's onSurface colour.
            Icon(
                painterResource(R.drawable.ic_call_speaker),
                state,
                tint = if (speaker.selected) talkOrange
                else MaterialTheme.colorScheme.onSurface,
            )
        }
    } else {
        // Both forms share the call-speaker test tag and ignore clicks while the speaker route is
        // disabled.
        FilterChip(
            selected = speaker.selected,
            onClick = { if (speaker.enabled) onSelect(speaker.targetId) },
            label = { CallAudioOutputLabel() },
            modifier = Modifier.testTag("call-speaker").semantics { stateDescription = state },
            enabled = speaker.enabled,
        )
    }
}
