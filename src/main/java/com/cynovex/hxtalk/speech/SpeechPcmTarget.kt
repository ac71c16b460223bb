/*
 * Receives PCM buffers with bit depth, rate, channels and frames.
 */
package com.cynovex.hxtalk.speech

import java.nio.ByteBuffer

internal fun interface SpeechPcmTarget {
    fun offer(data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int)
}
