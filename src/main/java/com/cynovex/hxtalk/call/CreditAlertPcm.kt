package com.cynovex.hxtalk.call

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * The credit exhaustion alert as PCM16LE mono at 24 kHz: two 180 ms tones, 880 Hz then 660 Hz,
 * 120 ms apart, each faded in and out over 10 ms. A new array every call, since the player wipes it.
 */
fun creditAlertPcm(): ByteArray {
    val rate = 24_000
    val tone = rate * 180 / 1000
    val gap = rate * 120 / 1000
    val fade = rate / 100
    val samples = ShortArray(tone * 2 + gap)
    listOf(0 to 880.0, tone + gap to 660.0).forEach { (start, frequency) ->
        for (i in 0 until tone) {
            val envelope = min(1.0, min(i, tone - 1 - i) / fade.toDouble())
            samples[start + i] = (sin(2 * PI * frequency * i / rate) * envelope * 0.3 * Short.MAX_VALUE).toInt().toShort()
        }
    }
    val pcm = ByteArray(samples.size * 2)
    samples.forEachIndexed { i, sample ->
        pcm[i * 2] = sample.toByte()
        pcm[i * 2 + 1] = (sample.toInt() shr 8).toByte()
    }
    return pcm
}
