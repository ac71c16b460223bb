/*
 * Copy of PassivePcmMeter's counters; lastFrameMs is null until a frame is accepted after the
 * latest start, pause or resume.
 */
package com.cynovex.hxtalk.call

internal data class PcmSnapshot(
    val callbacks: Long = 0,
    val frames: Long = 0,
    val audioMicros: Long = 0,
    val sampleRate: Int = 0,
    val channels: Int = 0,
    val bits: Int = 0,
    val gaps: Long = 0,
    val largestGapMs: Long = 0,
    val invalid: Long = 0,
    val formatChanges: Long = 0,
    val skippedBusy: Long = 0,
    val lastFrameMs: Long? = null,
)
