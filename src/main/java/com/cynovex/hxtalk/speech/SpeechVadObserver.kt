/*
 * Declares a receiver for per-frame voice detection levels and states, plus an enabled flag.
 */
package com.cynovex.hxtalk.speech

interface SpeechVadObserver {
    val enabled: Boolean

    fun frame(
        rms: Double,
        peak: Double,
        threshold: Double,
        noise: Double,
        above: Boolean,
        confirmed: Boolean,
        active: Boolean,
        micros: Long,
        sampleRate: Int,
    )
}
