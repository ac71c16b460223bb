package com.cynovex.hxtalk.conversations

/** A transcript segment taken from a socket frame, ready for the timeline. */
data class IncomingTranscript(
    val id: String,
    val author: String,
    val text: String,
    val sequence: Long,
    val ids: TranscriptIds,
)
