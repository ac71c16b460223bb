/*
 * Renders the lobby's four participant cards: the user's own profile at position 0, then up to
 * three invited contacts. ParticipantCards measures the widest heading at 14 sp and passes it,
 * with the available width, to ParticipantCardLayout.columns to get a column count. It then fills
 * rows position by position, reading contact slot position − 1 and sending clicks to onProfile or
 * onSlot. ParticipantCard picks its content from the position and InviteStatus, and LobbySpacing
 * supplies every gap, padding and size.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Card
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.demo.InviteStatus
import com.cynovex.hxtalk.demo.InvitedContact
import com.cynovex.hxtalk.demo.UserPreferences
import com.cynovex.hxtalk.ui.theme.talkGreen
import com.cynovex.hxtalk.ui.theme.talkOrange

/**
 * Draws one unwrapped line that shrinks in 0.5 sp steps from style.fontSize down to minFontSize
 * until it fits, then ellipsizes whatever still overflows. When the style is already 14 sp and the
 * minimum is the default 14 sp, there is no room to shrink, so the text can only be truncated. The
 * color argument overrides any color set in style.
 */
@Composable
fun SingleLineLabel(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleSmall,
    color: Color = LocalContentColor.current,
    minFontSize: TextUnit = 14.sp,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color),
        onTextLayout = onTextLayout,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = minFontSize,
            maxFontSize = style.fontSize,
            stepSize = 0.5.sp
        )
    )
}

/**
 * Slots are read by index, so slot 0 fills position 1. Positions never exceed 3, so entries past
 * index 2 are never shown, and a missing entry renders as an empty card.
 */
@Composable
fun ParticipantCards(
    preferences: UserPreferences,
    slots: List<InvitedContact?>,
    spacing: LobbySpacing = LobbySpacing.Regular,
    onProfile: () -> Unit,
    onSlot: (Int) -> Unit
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The heading style is fixed at 14 sp, the same as SingleLineLabel's default minimum, so each
    // measured width is the narrowest a heading can get before it has to ellipsize.
    val headingStyle = MaterialTheme.typography.titleSmall.copy(fontSize = 14.sp)
    // Widest heading at the minimum font size decides how many cards fit in a row.
    val headingWidthPx = listOf("1. MOJ PROFIL", "2. Sudionik", "3. Sudionik", "4. Sudionik").maxOf {
        measurer.measure(it, headingStyle, softWrap = false, maxLines = 1).size.width
    }
    // Converting the pixel width to dp makes it comparable with maxWidth. The extra 2 dp adds a
    // small margin on top of the measured text.
    val minHeadingWidth = 2f + with(density) { headingWidthPx.toDp().value }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val columns = ParticipantCardLayout.columns(maxWidth.value, minHeadingWidth)
        Column(verticalArrangement = Arrangement.spacedBy(spacing.rowGap.dp)) {
            // The row count is 4 / columns, so two columns give two rows of two and four columns
            // give one row. Together, rows × columns decide how many of the four positions appear.
            repeat(4 / columns) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                for (column in 0 until columns) {
                    // Positions run row by row. With columns = 2, row 1 column 0 gives position 2,
                    // slotIndex 1 and heading "3. …". Position 0 gives slotIndex −1, which
                    // getOrNull turns into null, and the own card ignores selected.
                    val position = row * columns + column
                    val slotIndex = position - 1
                    val selected = slots.getOrNull(slotIndex)
                    // Keying on position and both callbacks keeps the same lambda across
                    // recompositions, so Card's onClick changes only when one of them does.
                    // Non-own positions pass onSlot the same index as slotIndex.
                    val action = remember(position, onProfile, onSlot) {
                        { if (position == 0) onProfile() else onSlot(position - 1) }
                    }
                    ParticipantCard(
                        position = position,
                        preferences = preferences,
                        selected = selected,
                        spacing = spacing,
                        modifier = Modifier.weight(1f),
                        action = action
                    )
                }
                }
            }
        }
    }
}

/**
 * The own card gets a 2 dp talkOrange border and an orange heading. Other cards get a 1 dp outline
 * at 60% alpha. Test tags carry the position so each card can be located.
 */
@Composable
private fun ParticipantCard(
    position: Int,
    preferences: UserPreferences,
    selected: InvitedContact?,
    spacing: LobbySpacing,
    modifier: Modifier,
    action: () -> Unit
) {
    val own = position == 0
    Card(
        onClick = action,
        modifier = modifier.heightIn(min = spacing.cardHeight.dp).testTag("participant-card-$position"),
        border = BorderStroke(
            if (own) 2.dp else 1.dp,
            if (own) talkOrange else MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
        )
    ) {
        Column(
            Modifier.fillMaxWidth().padding(spacing.cardPadding.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(spacing.cardGap.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Heading numbers are 1-based (position + 1). For other cards the word depends
                // only on whether a contact fills the slot, not on its status.
                val labelText = if (own) "1. MOJ PROFIL" else "${position + 1}. ${if (selected == null) "Dodaj" else "Sudionik"}"
                SingleLineLabel(
                    text = labelText,
                    modifier = Modifier.weight(1f).testTag("participant-heading-$position"),
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontSize = if (spacing == LobbySpacing.Compact) 14.sp else MaterialTheme.typography.titleSmall.fontSize,
                        textAlign = TextAlign.Center,
                        lineHeight = if (spacing == LobbySpacing.Compact) 20.sp else MaterialTheme.typography.titleSmall.lineHeight
                    ),
                    color = if (own) talkOrange else LocalContentColor.current
                )
                // A filled slot gets a trailing mark: "×" when its status is SELECTED, otherwise
                // "✎". The semantics block gives screen readers a description in place of the
                // glyph.
                if (!own && selected != null) {
                    Text(
                        text = if (selected.status == InviteStatus.SELECTED) "×" else "✎",
                        color = talkOrange,
                        fontSize = 20.sp,
                        modifier = Modifier.padding(start = 4.dp).semantics {
                            contentDescription = if (selected.status == InviteStatus.SELECTED) "Ukloni iz odabira" else "Uredi"
                        }
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // There are three body variants: the profile shows initials, name and mode label;
                // an empty slot shows a plus sign and a prompt; a filled slot shows the contact's
                // avatar and name.
                if (own) {
                    ProfileInitials(preferences.name, spacing.initialsSize)
                    Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                        ParticipantName(preferences.name, position, spacing)
                        Text(preferences.mode.label, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    }
                } else if (selected == null) {
                    Text("+", fontSize = 32.sp, color = talkOrange)
                    Text(stringResource(R.string.lobby_select_contact), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                } else {
                    ProfileInitials(selected.contact.initials, spacing.initialsSize)
                    Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                        ParticipantName(selected.contact.name, position, spacing)
                    }
                }
            }
            if (!own && selected != null) {
                // The status text is swapped for the shorter lobby_contact_selected string only
                // when the spacing is compact and the status is SELECTED. In that case
                // clearAndSetSemantics keeps the full status label as what accessibility services
                // announce.
                val compactSelected = spacing == LobbySpacing.Compact && selected.status == InviteStatus.SELECTED
                Text(
                    text = if (compactSelected) stringResource(R.string.lobby_contact_selected) else selected.status.label,
                    modifier = if (compactSelected) Modifier.clearAndSetSemantics { contentDescription = selected.status.label } else Modifier,
                    color = when (selected.status) {
                        InviteStatus.READY -> talkGreen
                        InviteStatus.DECLINED, InviteStatus.UNAVAILABLE -> MaterialTheme.colorScheme.error
                        else -> talkOrange
                    },
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Shows the name on one bold line and ellipsizes it instead of wrapping or shrinking it. Compact
 * spacing uses the same 14 sp / 20 sp sizing as the compact heading.
 */
@Composable
private fun ParticipantName(name: String, position: Int, spacing: LobbySpacing) {
    Text(
        name,
        modifier = Modifier.testTag("participant-name-$position"),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Start,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        style = if (spacing == LobbySpacing.Compact) MaterialTheme.typography.titleSmall.copy(fontSize = 14.sp, lineHeight = 20.sp) else MaterialTheme.typography.titleSmall
    )
}
