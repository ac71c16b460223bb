/*
 * Holds voice activity detection tuning values with defaults; construction fails unless every
 * value lies within its range.
 */
package com.cynovex.hxtalk.speech

data class SpeechVadConfig(
    val prebufferMs: Int = 400,
    val silenceMs: Int = 1200,
    val startMs: Int = 60,
    val rms: Double = 0.012,
    val maxSeconds: Int = 20,
    val continuous: Boolean = false,
    val idleMs: Int = 10_000,
    val backgroundMargin: Double = 1.6,
) {
    init {
        // Any single violation, such as maxSeconds = 30, throws IllegalArgumentException.
        require(
            prebufferMs in 300..500 &&
                silenceMs in 600..3000 &&
                startMs in 20..200 &&
                rms in 0.002..0.1 &&
                maxSeconds in 5..20 &&
                idleMs in 5000..15000 &&
                idleMs > silenceMs &&
                backgroundMargin in 1.0..2.0,
        )
    }
}
