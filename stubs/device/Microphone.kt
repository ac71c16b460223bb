/*
 * Stand-in for the phone's microphone (a device part; Robolectric's AudioRecord reads silence): the
 * host speaks into it. An AudioRecord reads what was said as PCM16 mono at its own rate, a voiced
 * tone at the given loudness for the given time, and silence before and after.
 */
package stub.device

import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

object Microphone {
    private var micros = 0.0
    private var level = 0.0
    private var phase = 0.0

    /** The user speaks for [seconds] at [level] (the tone's peak, of full scale). */
    @Synchronized
    fun speak(seconds: Double, level: Double = 0.3) {
        micros += seconds * 1e6
        this.level = level
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int =
                    size.also { fill(data, offset, size, record.sampleRate) }
            }
        }
    }

    @Synchronized
    private fun fill(data: ByteArray, offset: Int, size: Int, rate: Int) {
        for (i in offset until offset + size - 1 step 2) {
            val value = if (micros > 0) (level * 32_767 * sin(phase)).toInt() else 0
            if (micros > 0) { phase += 2 * PI * 220 / rate; micros -= 1e6 / rate }
            data[i] = value.toByte()
            data[i + 1] = (value shr 8).toByte()
        }
    }
}
