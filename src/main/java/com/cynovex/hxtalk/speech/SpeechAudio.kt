/*
 * Builds a streaming 24 kHz mono 16-bit PCM AudioTrack behind SpeechAudioDevice, and feeds framed
 * speech packets from an input stream into a SpeechOutput. In consumeSpeechAudio, a reader
 * coroutine on the IO dispatcher checks each frame and sends its bytes through a bounded channel
 * to the calling thread. That thread holds output back until SPEECH_START_BYTES are queued, then
 * writes each packet as it arrives, zeroing each buffer afterward. Cleanup closes the input and
 * channel, joins the reader, reports network stats and closes the output before rethrowing any
 * earlier failure.
 */
package com.cynovex.hxtalk.speech

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.io.DataInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * 14,400 bytes is 7,200 16-bit samples, 300 ms at 24,000 Hz mono; it is both the minimum track
 * buffer and the start threshold.
 */
const val SPEECH_START_BYTES = 14_400
const val SPEECH_QUEUE_PACKETS = 24

internal fun androidSpeechDevice(onStarted: () -> Unit): SpeechAudioDevice {
    val minimum = AudioTrack.getMinBufferSize(
        24000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
    )
    // getMinBufferSize returns a negative error code when the format is unsupported.
    check(minimum > 0)
    val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(24000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(maxOf(minimum, SPEECH_START_BYTES)).build()
    check(track.state == AudioTrack.STATE_INITIALIZED)
    track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
        override fun onMarkerReached(track: AudioTrack) = onStarted()
        override fun onPeriodicNotification(track: AudioTrack) = Unit
    }, Handler(Looper.getMainLooper()))
    // Fires onStarted once the first frame has actually been played.
    track.notificationMarkerPosition = 1
    return object : SpeechAudioDevice {
        override val sampleRate: Int get() = track.sampleRate
        override val playbackRate: Int get() = track.playbackRate
        /**
         * One 16-bit mono frame is two bytes.
         */
        override val capacityBytes: Int get() = track.bufferSizeInFrames * 2
        /**
         * playbackHeadPosition is a signed 32-bit counter that wraps; the mask reads it as
         * unsigned, so -1 becomes 4294967295.
         */
        override val playedFrames: Long get() = track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
        override val underruns: Int get() = track.underrunCount
        override fun write(bytes: ByteArray, offset: Int, size: Int, blocking: Boolean): Int =
            track.write(bytes, offset, size,
                if (blocking) AudioTrack.WRITE_BLOCKING else AudioTrack.WRITE_NON_BLOCKING)
        override fun play() = track.play()
        /**
         * Release runs in finally so the track is freed even if pause, flush or stop throws.
         */
        override fun stop() = try {
            track.pause()
            track.flush()
            track.stop()
        } finally {
            track.release()
        }
    }
}

@Throws(InterruptedException::class)
internal fun consumeSpeechAudio(
    input: InputStream,
    output: SpeechOutput,
    allowed: () -> Boolean,
    metrics: SpeechMetrics,
    maxBytes: Int? = null,
    trace: String? = null,
): Unit = runBlocking {
    // Once 24 packets wait, send suspends and the reader stops reading; packets dropped by close
    // or cancel are zeroed.
    val packets = Channel<ByteArray>(SPEECH_QUEUE_PACKETS, onUndeliveredElement = { it.fill(0) })
    val pending = ArrayDeque<ByteArray>()
    var networkBytes = 0; var maxReadGapMs = 0L
    val reader = launch(Dispatchers.IO) {
        val stream = DataInputStream(input)
        var expected = 0; var totalBytes = 0L; var firstAudio = false
        try {
            while (true) {
                if (!allowed()) throw IllegalStateException("Check failed.")
                // Each packet: sequence number, byte length, then 16-bit PCM data; length 0 ends the stream.
                val started = System.nanoTime(); val index = stream.readInt(); val length = stream.readInt()
                // A skipped index, such as 2 followed by 4, or a length of 4097 or an odd one,
                // throws here and the channel is closed with that exception.
                require(index == expected && length >= 0 && length <= 4096 &&
                    length % 2 == 0)
                if (length == 0) {
                    // An end marker before any audio fails the check.
                    check(firstAudio); packets.close(); return@launch
                }
                // totalBytes is a Long so the running sum cannot overflow before the limit check.
                totalBytes += length; require(maxBytes == null || totalBytes <= maxBytes)
                val bytes = ByteArray(length)
                try {
                    stream.readFully(bytes); if (!allowed()) throw IllegalStateException("Check failed.")
                    networkBytes += length; maxReadGapMs = maxOf(maxReadGapMs, (System.nanoTime() - started) / 1_000_000)
                    if (!firstAudio) { metrics.mark("tts_first_audio", trace); firstAudio = true }
                    packets.send(bytes)
                } catch (exception: Throwable) { bytes.fill(0); throw exception }
                expected++
            }
        } catch (exception: Exception) {
            // Exception includes CancellationException, so the channel also closes on
            // cancellation.
            packets.close(exception)
        }
    }
    var buffered = 0; var started = false
    // Each buffer is zeroed whether or not its write succeeds.
    fun drain() {
        while (pending.isNotEmpty()) {
            val bytes = pending.removeFirst()
            try {
                if (!allowed()) throw IllegalStateException("Check failed.")
                output.write(bytes, bytes.size)
            } finally { bytes.fill(0) }
        }
    }

    var failure: Throwable? = null
    try {
        // Hold back output until enough audio is buffered, then pass packets straight through.
        for (bytes in packets) {
            pending.add(bytes); buffered += bytes.size
            // With 4096-byte packets, the fourth brings buffered to 16384, which is at least
            // 14400, so all four drain together; after that every packet is written as it arrives.
            if (!started && buffered >= SPEECH_START_BYTES) started = true
            if (started) { drain(); buffered = 0 }
        }
        if (!allowed()) throw IllegalStateException("Check failed.")
        // If the stream ends before the threshold, this drain still writes what is pending, so
        // short utterances play.
        drain(); output.complete()
    } catch (exception: Throwable) {
        failure = exception
    }
    // Closing the input stops a reader blocked in a stream read, which cancellation alone does not
    // interrupt.
    reader.cancel(); input.runCatching { close() }; packets.cancel()
    pending.forEach { it.fill(0) }; pending.clear()
    // NonCancellable lets the join wait even if the caller is cancelled.
    try { withContext(NonCancellable) { reader.join() } }
    catch (exception: Throwable) { output.close(); throw exception }
    // networkBytes and maxReadGapMs are written by the reader and read only after the join.
    try { output.networkStats(networkBytes, maxReadGapMs) } catch (exception: Throwable) {
        output.close(); throw exception
    }
    // The output is closed on every path; a stored failure is rethrown only after stats are
    // reported.
    output.close(); failure?.let { throw it }
}
