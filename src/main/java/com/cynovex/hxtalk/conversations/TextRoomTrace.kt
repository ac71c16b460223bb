/*
 * Records one text-room fault with its phase, optional code, millisecond timings and connection
 * flags.
 */
package com.cynovex.hxtalk.conversations

internal data class TextRoomTrace(
    val phase: TextRoomPhase,
    val fault: TextRoomFault,
    val code: Int?,
    val elapsedMs: Long,
    val durationMs: Long,
    val waitMs: Long,
    val online: Boolean,
    val socketReady: Boolean,
    val roomConfirmed: Boolean,
)
