/*
 * Abstracts an audio sink with play, write, stop and counters; both rates default to 24 000.
 */
package com.cynovex.hxtalk.speech

interface SpeechAudioDevice {
    val sampleRate: Int get() = 24_000
    val playbackRate: Int get() = 24_000
    fun play()
    fun write(bytes: ByteArray, offset: Int, size: Int, blocking: Boolean): Int
    val playedFrames: Long
    val underruns: Int
    val capacityBytes: Int
    fun stop()
}
