/*
 * Collects per-session counters about PCM callbacks under one lock. start resets every counter and
 * opens a new generation, while pause and resume only bump the generation and forget the last
 * timestamp. A frame counts only when it carries the current generation as its epoch and arrives
 * while accepting. snapshot copies the counters and reports last as null while it is -1.
 */
package com.cynovex.hxtalk.call

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

internal class PassivePcmMeter {
    private val lock = ReentrantLock()
    private val skipped = AtomicLong()
    private var generation = 0L
    private var accepting = false
    private var callbacks = 0L
    private var totalFrames = 0L
    private var micros = 0L
    private var sampleRate = 0
    private var channelCount = 0
    private var sampleBits = 0
    private var gaps = 0L
    private var largestGap = 0L
    private var invalid = 0L
    private var changes = 0L
    private var last = -1L

    fun start(): Long = lock.withLock {
        generation += 1
        accepting = true
        callbacks = 0
        totalFrames = 0
        micros = 0
        sampleRate = 0
        channelCount = 0
        sampleBits = 0
        gaps = 0
        largestGap = 0
        invalid = 0
        changes = 0
        last = -1
        skipped.set(0)
        generation
    }

    fun pause() = lock.withLock {
        accepting = false
        generation += 1
        last = -1
    }

    fun resume(): Long = lock.withLock {
        generation += 1
        accepting = true
        last = -1
        generation
    }

    fun snapshot(): PcmSnapshot = lock.withLock {
        PcmSnapshot(
            callbacks, totalFrames, micros, sampleRate, channelCount, sampleBits,
            gaps, largestGap, invalid, changes, skipped.get(), last.takeIf { it >= 0 },
        )
    }

    fun frame(epoch: Long, bits: Int, rate: Int, channels: Int, frames: Int, atMs: Long) {
        // Never block the caller: a busy lock only counts the callback as skipped.
        if (!lock.tryLock()) {
            skipped.incrementAndGet()
            return
        }
        try {
            if (!accepting || epoch != generation) return
            // Rejects unsupported formats and chunks longer than one second (frames above rate),
            // so the division below never sees a zero rate.
            if (bits !in setOf(8, 16, 32) || rate !in 8_000..192_000 ||
                channels !in 1..8 || frames <= 0 || frames > rate || atMs < 0
            ) {
                invalid += 1
                return
            }
            // An out-of-order timestamp gives a gap of 0, as does the first frame after start,
            // pause or resume, because last is -1 then.
            val gap = if (last >= 0) (atMs - last).coerceAtLeast(0) else 0L
            if (callbacks > 0L && (sampleRate != rate || channelCount != channels || sampleBits != bits)) {
                changes += 1
            }
            callbacks += 1
            totalFrames += frames.toLong()
            // Each callback's duration is truncated separately: 441 frames at 44100 Hz adds 10000,
            // and 100 frames adds 2267 instead of 2267.57.
            micros += frames.toLong() * 1_000_000L / rate.toLong()
            sampleRate = rate
            channelCount = channels
            sampleBits = bits
            if (gap > 250L) {
                gaps += 1
                largestGap = max(largestGap, gap)
            }
            last = atMs
        } finally {
            lock.unlock()
        }
    }
}
