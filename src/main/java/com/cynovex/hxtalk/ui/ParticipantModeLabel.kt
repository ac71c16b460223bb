/*
 * Maps a participant mode string to a label; null and any unmatched value fall back to
 * IN_CONVERSATION.
 */
package com.cynovex.hxtalk.ui

internal enum class ParticipantModeLabel {
    SPEAKS,
    WRITES,
    IN_CONVERSATION
}

internal fun participantModeLabel(mode: String?): ParticipantModeLabel = when (mode) {
    "HEARING" -> ParticipantModeLabel.SPEAKS
    "TEXT" -> ParticipantModeLabel.WRITES
    else -> ParticipantModeLabel.IN_CONVERSATION
}
