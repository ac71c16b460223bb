/*
 * Keeps incoming 16-bit little-endian PCM as mono, averaging each stereo pair, and once two
 * seconds have built up at the current rate it returns them wrapped in a 44-byte WAV header;
 * otherwise append returns null. Changing the sample rate throws away any audio still pending.
 */
package com.cynovex.hxtalk.call

import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcmWavSegments {
    /**
     * Sized for the largest segment: 48000 × 4 = 192000 bytes.
     */
    private var pcm = ByteArray(192_000)
    private var used = 0
    private var rate = 0

    fun clear() {
        pcm.fill(0)
        used = 0
        rate = 0
    }

    fun append(
        bytes: ByteArray,
        size: Int,
        sampleRate: Int,
        channels: Int,
    ): ByteArray? {
        require(sampleRate == 16_000 || sampleRate == 24_000 || sampleRate == 48_000)
        require(channels in 1..2)
        require(size > 0 && size <= bytes.size)
        require(size % (channels * 2) == 0)
        if (rate != 0 && rate != sampleRate) clear()
        rate = sampleRate
        // Target in bytes for two seconds of mono 16-bit audio, for example 16000 × 4 = 64000.
        val target = rate * 4
        for (offset in 0 until size step channels * 2) {
            var sample = sample(bytes, offset)
            if (channels == 2) sample = (sample + sample(bytes, offset + 2)) / 2
            pcm[used++] = sample.toByte()
            pcm[used++] = (sample shr 8).toByte()
            if (used == target) {
                // The chunk must end exactly at the segment boundary, because the early return
                // would drop any samples after it.
                require(offset + channels * 2 == size)
                val output = ByteArray(used + 44)
                ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).run {
                    put("RIFF".toByteArray()); putInt(output.size - 8); put("WAVEfmt ".toByteArray())
                    putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2)
                    putShort(2); putShort(16); put("data".toByteArray()); putInt(used); put(pcm, 0, used)
                }
                clear()
                return output
            }
        }
        return null
    }

    /**
     * Joins two bytes little-endian and sign-extends the result through Short.
     */
    private fun sample(bytes: ByteArray, index: Int): Int =
        (bytes[index].toInt() and 0xFF or (bytes[index + 1].toInt() shl 8)).toShort().toInt()
}
