/*
 * Takes 16-bit PCM buffers from an audio callback, checks their format and copies each into a
 * pooled fixed-size frame queued on a bounded channel. A background coroutine downmixes each frame
 * to mono, reports byte counts through activity, and passes the audio to a SpeechVad gate. Each
 * frame is wiped and returned to the pool after use. A bad format, an empty pool or a worker
 * exception sets closed and reports one SpeechFault, and close() stops the worker.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.call.MicrophoneProbe
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class SpeechPcmCapture(
    private val scope: CoroutineScope,
    config: SpeechVadConfig,
    vadBegin: (Int) -> Unit,
    vadAudio: (ByteArray) -> Unit,
    vadFinish: () -> Unit,
    private val failure: (SpeechFault) -> Unit,
    private val activity: (Long) -> Unit = {},
    continuation: () -> Unit = vadFinish,
    idle: () -> Unit = {},
) : SpeechPcmTarget {
    // Reusable buffer of the largest accepted size; size, rate and channels describe the valid
    // prefix of bytes.
    private class Frame(val bytes: ByteArray = ByteArray(FrameBytes)) {
        var size = 0
        var rate = 0
        var channels = 0
    }

    private var receivedBytes = 0L
    private var reportedBytes = 0L
    // The pool holds as many frames as the channel can queue, so an empty pool means every frame
    // is still in flight.
    private val pool = ConcurrentLinkedQueue<Frame>().apply {
        repeat(Slots) { add(Frame()) }
    }
    // Frames that never reach the worker are wiped and returned to the pool.
    private val channel = Channel<Frame>(Slots) { frame ->
        frame.bytes.fill(0)
        pool.offer(frame)
    }
    private val closed = AtomicBoolean(false)
    private val gate = SpeechVad(
        config,
        vadBegin,
        vadAudio,
        vadFinish,
        continuation,
        idle,
        MicrophoneProbe,
    )
    private val job = scope.launch(Dispatchers.Default) {
        try {
            for (frame in channel) {
                try {
                    // Downmix to 16-bit mono; stereo samples are averaged.
                    val mono = ByteArray(frame.size / frame.channels)
                    var target = 0
                    var source = 0
                    while (source < frame.size) {
                        val value = if (frame.channels == 1) sample(frame, source) else
                            (sample(frame, source) + sample(frame, source + 2)) / 2
                        mono[target++] = value.toByte()
                        mono[target++] = (value shr 8).toByte()
                        // Stride is 2 bytes per mono sample and 4 per stereo pair.
                        source += frame.channels * 2
                    }
                    receivedBytes += mono.size
                    // Report activity roughly once per second of mono audio.
                    val beat = frame.rate.toLong() * 2
                    if (receivedBytes - reportedBytes >= beat) {
                        reportedBytes = receivedBytes
                        activity(receivedBytes)
                    }
                    gate.accept(mono, frame.rate)
                } finally {
                    frame.bytes.fill(0)
                    pool.offer(frame)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a worker fault.
            throw e
        } catch (e: Exception) {
            if (closed.compareAndSet(false, true)) failure(SpeechFault.CAPTURE_WORKER)
        } finally {
            gate.clear()
            // Cancelling the channel sends frames still queued through its undelivered-element
            // handler back to the pool.
            channel.cancel()
        }
    }

    override fun offer(data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int) {
        if (closed.get()) return
        // Computed as Long before the range check, e.g. 480 stereo frames give 1920 bytes.
        val bytes = frames.toLong() * channels * 2
        if (bits != 16 || rate !in setOf(16000, 24000, 48000) || channels !in 1..2 ||
            bytes !in 1..FrameBytes.toLong() || bytes > data.remaining()
        ) {
            if (closed.compareAndSet(false, true)) {
                channel.close()
                // The failure callback is launched on scope instead of running on the caller's
                // thread.
                scope.launch { failure(SpeechFault.CAPTURE_FORMAT) }
            }
            return
        }
        val frame = pool.poll() ?: run {
            if (closed.compareAndSet(false, true)) {
                channel.close()
                scope.launch { failure(SpeechFault.CAPTURE_FULL) }
            }
            return
        }
        frame.size = bytes.toInt()
        frame.rate = rate
        frame.channels = channels
        // duplicate() copies from the current position without moving the caller's buffer
        // position.
        data.duplicate().get(frame.bytes, 0, frame.size)
        // If the channel is full or closed, the frame is dropped silently and recycled.
        if (!channel.trySend(frame).isSuccess) {
            frame.bytes.fill(0)
            pool.offer(frame)
        }
    }

    private fun sample(frame: Frame, index: Int): Int =
        ((frame.bytes[index].toInt() and 0xFF) or (frame.bytes[index + 1].toInt() shl 8)).toShort().toInt()

    fun close() {
        // Closed is set first so that later offer calls return before taking frames.
        closed.set(true)
        job.cancel()
        channel.cancel()
    }

    private companion object {
        const val Slots = 32
        const val FrameBytes = 19200
    }
}
