/*
 * Snapshot of the call, room, binding, epochs and time that transcripts must match.
 */
package com.cynovex.hxtalk.conversations

data class MockTranscriptConsent(
    val call: MockTranscriptCall,
    val room: String,
    val binding: String,
    val sessionEpoch: Long,
    val socketEpoch: Int,
    val serverTime: Long,
    val observedAt: Long,
)
