/*
 * Aggregates per-frame microphone readings into time-weighted totals that a caller drains
 * periodically as a map. frame checks each reading and, if the lock is free, adds its duration to
 * the totals and keeps the largest peak. It also overwrites the gate, noise floor and rate with
 * the latest values. drain converts the totals to milliseconds and dBFS, then zeroes them under
 * the same lock.
 */
package com.cynovex.hxtalk.call

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.log10

/**
 * Thread-safe, allocation-free diagnostic aggregator for microphone frame levels.
 * Values are cleared on drain so each drain describes the frames since the previous one.
 */
internal class MicrophoneLevelMeter {
    private val lock = ReentrantLock()

    // Plain fields are guarded by lock; only drop counting is lock-free.
    private var pcmDurationUs = 0L
    private var frameCount = 0L
    private var sumSquares = 0.0
    private var peakRms = 0.0
    private var aboveGateUs = 0L
    private var confirmedSpeechUs = 0L
    private var activeSegmentUs = 0L
    private var gateRms = 0.0
    private var noiseFloorRms = 0.0
    private var sampleRateHz = 0

    private val diagnosticFramesSkipped = AtomicLong()

    fun frame(
        rms: Double, peak: Double, threshold: Double, noise: Double,
        above: Boolean, confirmed: Boolean, active: Boolean,
        micros: Long, sampleRate: Int,
    ) {
        val finite = rms.isFinite() && peak.isFinite() && threshold.isFinite() && noise.isFinite()
        val dense = rms in 0.0..1.0 && peak in 0.0..1.0 && threshold in 0.0..1.0 &&
            noise in 0.0..1.0
        // Any other rate, a non-finite or out-of-range level, or a duration outside 1 µs to 1 s
        // drops the frame.
        val supportedRate = sampleRate == 16_000 || sampleRate == 24_000 || sampleRate == 48_000
        // Invalid frames are ignored without being counted.
        if (!finite || !dense || micros !in 1L..1_000_000L || !supportedRate) return
        // Never wait for the lock; a frame that cannot be recorded is counted as skipped.
        if (!lock.tryLock()) {
            diagnosticFramesSkipped.incrementAndGet()
            return
        }
        try {
            pcmDurationUs += micros
            frameCount++
            sumSquares += rms * rms * micros
            // Peak is the maximum over the window, while gate, noise floor and sample rate below
            // keep only the last frame's value.
            this.peakRms = maxOf(this.peakRms, peak)
            if (above) aboveGateUs += micros
            if (confirmed) confirmedSpeechUs += micros
            if (active) activeSegmentUs += micros
            this.gateRms = threshold
            this.noiseFloorRms = noise
            this.sampleRateHz = sampleRate
        } finally {
            lock.unlock()
        }
    }

    fun drain(): Map<String, Any?> {
        lock.lock()
        try {
            // RMS is weighted by duration: a 10 ms frame at 0.1 and a 30 ms frame at 0.5 give
            // sqrt(7600 / 40000) ≈ 0.436, about -7.2 dBFS. Durations are truncated, so 1999 µs
            // reports 1 ms.
            val result = linkedMapOf<String, Any?>(
                "pcm_ms" to pcmDurationUs / 1_000L,
                "frames" to frameCount,
                "sample_rate" to sampleRateHz,
                "rms_dbfs" to if (pcmDurationUs > 0) dbfs(kotlin.math.sqrt(sumSquares / pcmDurationUs)) else null,
                "peak_dbfs" to if (pcmDurationUs > 0) dbfs(peakRms) else null,
                "gate_dbfs" to if (pcmDurationUs > 0) dbfs(gateRms) else null,
                "noise_dbfs" to if (pcmDurationUs > 0) dbfs(noiseFloorRms) else null,
                "above_gate_ms" to aboveGateUs / 1_000L,
                "confirmed_energy_ms" to confirmedSpeechUs / 1_000L,
                "active_segment_ms" to activeSegmentUs / 1_000L,
                "diagnostic_frames_skipped" to diagnosticFramesSkipped.getAndSet(0),
            )
            // Clearing happens before unlock, so no frame can land between the snapshot and the
            // reset.
            pcmDurationUs = 0; frameCount = 0; sumSquares = 0.0; peakRms = 0.0
            aboveGateUs = 0; confirmedSpeechUs = 0; activeSegmentUs = 0
            gateRms = 0.0; noiseFloorRms = 0.0; sampleRateHz = 0
            return result
        } finally {
            lock.unlock()
        }
    }

    // Level in dBFS, floored at -96 and rounded to one decimal.
    private fun dbfs(value: Double): Double {
        // Avoids taking log10 of zero. Levels below 10^-4.8 are also clamped, so 0.00001 gives
        // -100 and becomes -96.
        if (value <= 0) return -96.0
        return ((20.0 * log10(value)).coerceAtLeast(-96.0) * 10.0).let { kotlin.math.round(it) / 10.0 }
    }
}
