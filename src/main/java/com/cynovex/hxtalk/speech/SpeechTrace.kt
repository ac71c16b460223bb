/*
 * Immutable record of one speech event: stage, fault, byte and stream counters, optional stop.
 */
package com.cynovex.hxtalk.speech

data class SpeechTrace(
    val elapsedMs: Long,
    val stage: SpeechStage,
    val fault: SpeechFault,
    val code: Int?,
    val segmentHash: String?,
    val queuedBytes: Long,
    val pendingStreams: Int,
    val pcmBytes: Long,
    val stop: SpeechStop?
)
