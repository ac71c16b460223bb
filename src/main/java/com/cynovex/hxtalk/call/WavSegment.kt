/*
 * One captured WAV segment; clear() zeroes its bytes and toString shows none of its fields.
 */
package com.cynovex.hxtalk.call

class WavSegment(val id: String, val sequence: Long, val epoch: Long, val captured: Long, val wav: ByteArray) {
    fun clear() = wav.fill(0)
    override fun toString() = "WavSegment(redacted)"
}
