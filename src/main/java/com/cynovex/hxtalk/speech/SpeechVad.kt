/*
 * Voice activity detection over 16-bit little-endian mono PCM chunks passed to accept, which
 * measures each chunk's RMS against a threshold built from an adaptive noise floor. While
 * inactive, chunks collect in a bounded pre-roll; once speech has lasted startMs, begin is called,
 * the pre-roll is flushed through audio, and later chunks stream until enough silence or
 * maxSeconds triggers finish. Continuous mode also calls continuation at the length limit and idle
 * after idleMs without confirmed speech. All state belongs to one caller sequence, and clear
 * resets it.
 */
package com.cynovex.hxtalk.speech

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class SpeechVad(
    private val config: SpeechVadConfig,
    private val begin: (Int) -> Unit,
    private val audio: (ByteArray) -> Unit,
    private val finish: () -> Unit,
    private val continuation: () -> Unit = finish,
    private val idle: () -> Unit = {},
    private val observer: SpeechVadObserver? = null
) {
    // Noise floor estimate, adapted only while inactive and kept within 0.0001..0.02.
    private var noise = 0.002
    private val pre = ArrayDeque<ByteArray>()
    private var preBytes = 0
    private var rate = 0
    private var active = false
    private var candidate = 0L
    private var silence = 0L
    private var sent = 0L
    private var streamOpen = false
    private var quiet = 0L

    fun accept(pcm: ByteArray, sampleRate: Int) {
        require(sampleRate in listOf(16_000, 24_000, 48_000) && pcm.isNotEmpty() && pcm.size % 2 == 0)
        if (rate != 0 && rate != sampleRate) {
            clear()
            throw IllegalArgumentException("PCM format changed")
        }
        rate = sampleRate
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var energy = 0.0
        var peak = 0.0
        // An observer that throws is treated as disabled, so observation never breaks detection.
        val observing = runCatching { observer?.enabled == true }.getOrDefault(false)
        while (samples.hasRemaining()) {
            val value = samples.get().toDouble() / 32768.0
            energy += value * value
            if (observing) peak = max(peak, abs(value))
        }
        val rms = sqrt(energy / (pcm.size / 2))
        // Continuous mode caps the noise term at 0.006: noise 0.004 gives 0.0072, capped to 0.006,
        // so loud background cannot push the threshold ever higher.
        val base = if (config.continuous) max(
            config.rms,
            (noise * 1.8).coerceAtMost(0.006)
        ) else max(config.rms, noise * 3.0)
        val threshold = if (config.continuous) max(
            base,
            config.rms * config.backgroundMargin
        ) else base
        val speech = rms >= threshold
        // Duration of this chunk in microseconds (16-bit mono samples).
        val chunkMicros = pcm.size * 500_000L / rate
        // Consecutive speech time, capped at startMs and reset by any non-speech chunk; at 16 kHz
        // a 640-byte chunk adds 20 000 µs.
        candidate = if (speech) (candidate + chunkMicros).coerceAtMost(config.startMs * 1000L) else 0L
        val confirmed = speech && (!config.continuous || candidate >= config.startMs * 1000L)
        if (observing) runCatching { observer?.frame(rms, peak, threshold, noise, speech, confirmed, active, chunkMicros, sampleRate) }
        // Speech still awaiting confirmation holds the stream, blocking the silence-based finish
        // and idle.
        val microphoneHold = config.continuous && speech && !confirmed
        quiet = if (confirmed) 0L else quiet + chunkMicros
        if (!active) {
            if (rms < base) noise = (noise * 0.98 + 0.02 * rms).coerceIn(0.0001, 0.02)
            pre.addLast(pcm)
            preBytes += pcm.size
            // Pre-roll byte budget, for example 16 000 × 2 × 300 / 1000 = 9600 bytes; the newest
            // chunk is always kept, and evicted chunks are zeroed.
            val limit = rate * 2 * config.prebufferMs / 1000
            while (pre.size > 1 && preBytes > limit) {
                val old = pre.removeFirst()
                preBytes -= old.size
                old.fill(0)
            }
            if (candidate >= config.startMs * 1000L) {
                active = true
                streamOpen = true
                silence = 0L
                // Flushed pre-roll counts toward the maxSeconds limit.
                sent = preBytes.toLong()
                begin(rate)
                while (pre.isNotEmpty()) audio(pre.removeFirst())
                preBytes = 0
            }
        } else {
            audio(pcm)
            sent += pcm.size
            silence = if (confirmed) 0L else silence + chunkMicros
            val quietEnded = silence >= config.silenceMs * 1000L && !microphoneHold
            // At the length limit without silence, continuous mode splits the stream with
            // continuation instead of finishing; the limit is 960 000 bytes for 30 s at 16 kHz.
            if (config.continuous && !quietEnded && sent >= rate * 2L * config.maxSeconds) {
                continuation()
                sent = 0L
            } else if (quietEnded || sent >= rate * 2L * config.maxSeconds) {
                finish()
                active = false
                candidate = 0L
                silence = 0L
                sent = 0L
            }
        }
        // idle fires once per opened stream, because streamOpen becomes true again only when begin
        // is next called.
        if (config.continuous && streamOpen && !active && !microphoneHold && quiet >= config.idleMs * 1000L) {
            streamOpen = false
            idle()
        }
    }

    // Zeroes buffered audio and resets rate so any supported rate is accepted next; the noise
    // floor is kept.
    fun clear() {
        pre.forEach { it.fill(0) }
        pre.clear()
        preBytes = 0
        active = false
        rate = 0
        candidate = 0L
        silence = 0L
        sent = 0L
        streamOpen = false
        quiet = 0L
    }
}
