package com.cynovex.hxtalk.ui

/**
 * Ordinals follow declaration order, so reordering changes them.
 */
internal enum class ParticipantModeLabel {
    SPEAKS,
    WRITES,
    IN_CONVERSATION
}
