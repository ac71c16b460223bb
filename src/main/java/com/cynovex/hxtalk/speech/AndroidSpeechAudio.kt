/*
 * Streams 16-bit PCM into a lazily created 24 kHz device and holds playback until the device
 * buffer fills. write feeds the device and starts it. complete pads short streams and waits until
 * all written frames are played. stop closes the instance permanently and reports written frames
 * and underruns.
 */
package com.cynovex.hxtalk.speech

import android.os.SystemClock
import android.util.Log
import kotlin.math.max

/** Android 下按稳定 PCM 负载播放语音增量。 */
internal class AndroidSpeechAudio(
    private val createDevice: (() -> Unit) -> SpeechAudioDevice = ::androidSpeechDevice,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val waitMs: (Long) -> Unit = { Thread.sleep(it) },
    private val report: (Long, Int) -> Unit = { writtenFrames, underruns ->
        Log.d("HxSpeechAudio", "written_frames=$writtenFrames underruns=$underruns")
    },
    private val onPlayRequested: () -> Unit = {},
    private val onStarted: () -> Unit = {},
    private val onPlaybackChanged: (Boolean) -> Unit = {}
) : SpeechOutput {
    @Volatile
    private var track: SpeechAudioDevice? = null
    private var playing = false

    @Volatile
    private var frames = 0L

    @Volatile
    private var closed = false

    override fun write(bytes: ByteArray, size: Int) {
        require(size in 1..bytes.size && size % 2 == 0)
        val output = output()
        var offset = 0
        while (offset < size) {
            check(!closed)
            val written = output.write(bytes, offset, size - offset, playing)
            check(written >= 0 && written <= size - offset && written % 2 == 0)
            // Zero means the unstarted device is full, so playback starts and the same chunk is
            // retried.
            if (written == 0) {
                check(!playing && frames > 0)
                play(output)
                continue
            }
            offset += written
            frames += written / 2
            // With a capacity of 9600 bytes, playback starts once 4800 frames are written.
            if (!playing &&
                frames * 2 >= output.capacityBytes
            ) {
                play(output)
            }
        }
    }

    override fun complete() {
        val output = track ?: return
        check(!closed)
        if (!playing) {
            // Short streams never reach the start threshold; 3000 frames against a 9600-byte
            // capacity add 3600 zero bytes.
            val padding = ByteArray(max(0, output.capacityBytes - (frames * 2).toInt()))
            try {
                if (padding.isNotEmpty()) write(padding, padding.size)
            } finally {
                padding.fill(0)
            }
            if (!playing) play(output)
        }
        // Allows the unplayed frames at 24 kHz plus two seconds: 48000 pending frames give 4000 ms
        // before the check throws.
        val deadline = now() + max(
            0L,
            frames - output.playedFrames
        ) * 1000 / 24_000 + 2000
        while (output.playedFrames < frames) {
            check(!closed && now() < deadline)
            waitMs(10)
        }
    }

    @Synchronized
    override fun stop() {
        if (closed) return
        closed = true
        try {
            track?.let { output ->
                val underruns = runCatching { output.underruns }.getOrDefault(-1)
                runCatching { output.stop() }
                report(frames, underruns)
            }
        } finally {
            track = null
            frames = 0
            runCatching { onPlaybackChanged(false) }
        }
    }

    private fun play(output: SpeechAudioDevice) {
        check(!closed)
        // Listeners get true first, then false again if play fails or the instance closes
        // meanwhile; the error is rethrown.
        runCatching { onPlaybackChanged(true) }
        runCatching { onPlayRequested() }
        try {
            output.play()
            check(!closed)
            playing = true
        } catch (error: Exception) {
            runCatching { onPlaybackChanged(false) }
            throw error
        }
    }

    @Synchronized
    private fun output(): SpeechAudioDevice {
        check(!closed)
        track?.let { return it }
        // The started callback is ignored once the instance is closed.
        val output = createDevice { if (!closed) onStarted() }
        // Devices without a positive capacity or without 24 kHz sample and playback rates are
        // stopped and rejected.
        if (output.capacityBytes <= 0 ||
            output.sampleRate != 24_000 || output.playbackRate != 24_000
        ) {
            output.stop()
            throw IllegalStateException("Invalid PCM output format")
        }
        return output.also { track = it }
    }

    override fun networkStats(receivedBytes: Int, maxReadMs: Long) {
        Log.d("HxSpeechFlow", "received_bytes=$receivedBytes max_read_ms=$maxReadMs")
    }

    override fun close() = stop()
}
