package com.cynovex.hxtalk.ui

/**
 * Null and any unrecognised mode fall back to IN_CONVERSATION.
 */
fun participantModeLabel(mode: String?): ParticipantModeLabel = when (mode) {
    "HEARING" -> ParticipantModeLabel.SPEAKS
    "TEXT" -> ParticipantModeLabel.WRITES
    else -> ParticipantModeLabel.IN_CONVERSATION
}
