/*
 * Fixed-size 10 ms PCM frames go through a pipeline: offer copies each frame into a pooled buffer
 * and queues it, an assembler coroutine joins frames into WAV segments of about SEGMENT_MS, and an
 * uploader coroutine sends each segment through sender. The shared epoch counter ties the three
 * stages together. Every frame and segment is stamped with the epoch, and a stage discards any
 * item whose epoch no longer passes current. Calling start bumps the epoch and enables offer,
 * calling stop bumps it again and empties the queues, and close ends both coroutines for good.
 */
package com.cynovex.hxtalk.call

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

class PcmSegmentTransport(
    private val scope: CoroutineScope,
    private val sender: SegmentSender,
    private val allowed: () -> Boolean,
    private val now: () -> Long,
    private val status: (String) -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    /**
     * Only the first size bytes of bytes are audio. A frame with size 0 is a marker that tells the
     * assembler to close its open segment.
     */
    private class Frame(
        val bytes: ByteArray,
        val size: Int,
        val rate: Int,
        val channels: Int,
        val sequence: Long,
        val epoch: Long,
        val captured: Long
    )
    /**
     * Ten 1920-byte buffers are the only frame storage, so while all ten are in flight offer drops
     * frames instead of allocating.
     */
    private val pool = ConcurrentLinkedQueue<ByteArray>().apply {
        // Each buffer holds 10 ms of 48 kHz stereo 16-bit PCM.
        repeat(10) { add(ByteArray(1920)) }
    }
    /**
     * Frames left undelivered when the channel is cancelled go back to the pool.
     */
    private val frames = Channel<Frame>(8, onUndeliveredElement = ::release)
    private val ready = Channel<WavSegment>(WAV_CAPACITY, onUndeliveredElement = {
        queued.decrementAndGet()
        lost(it)
    })
    private val enabled = AtomicBoolean(false)
    /**
     * Every start and stop increments this, so anything stamped earlier fails current.
     */
    private val epoch = AtomicLong()
    private val frameSequence = AtomicLong()
    private val segmentSequence = AtomicLong()
    private val closed = AtomicBoolean(false)
    private val formatFault = AtomicBoolean(false)
    /**
     * Holds the send in progress so stop can cancel it from another thread.
     */
    private val upload = AtomicReference<Deferred<Boolean>?>()
    /**
     * Counts segments waiting in ready, and peak keeps its highest value.
     */
    private val queued = AtomicLong()
    private val peak = AtomicLong()
    private val sentCount = AtomicLong()

    /**
     * Marker frames carry empty arrays, which never enter the pool.
     */
    private fun release(frame: Frame) {
        frame.bytes.fill(0)
        if (frame.bytes.isNotEmpty()) pool.offer(frame.bytes)
    }
    val sent: Int get() = sentCount.get().toInt()
    val dropped = AtomicLong(); val droppedSegments = AtomicLong()
    fun metrics() = PcmTransportMetrics(sentCount.get(), dropped.get(), droppedSegments.get(), queued.get(), peak.get())

    private fun lost(segment: WavSegment) {
        droppedSegments.incrementAndGet(); segment.clear()
    }
    private fun current(generation: Long) = !closed.get() && enabled.get() && epoch.get() == generation && allowed()

    /**
     * Calling stop first cancels any earlier session. For example, epoch 4 becomes 5 in stop and 6
     * here, and offer stamps frames with 6.
     */
    fun start(): Boolean {
        if (closed.get()) return false
        stop()
        epoch.incrementAndGet(); enabled.set(true)
        return true
    }

    fun stop() {
        // Disabling and bumping the epoch come before the drains, so a concurrent offer or
        // uploader sees the old generation as dead.
        enabled.set(false); epoch.incrementAndGet(); sender.cancel(); upload.get()?.cancel(); drainFrames(); drainReady()
        // Empty marker frame makes the assembler close the open segment.
        frames.trySend(Frame(ByteArray(0),0,0,0,-1,-1,now()))
    }

    private fun drainFrames() {
        while (true) { release(frames.tryReceive().getOrNull() ?: return) }
    }

    private fun drainReady() {
        while (true) {
            val segment = ready.tryReceive().getOrNull() ?: return
            queued.decrementAndGet(); lost(segment)
        }
    }

    /**
     * A frame must be 16-bit, 16/24/48 kHz, mono or stereo, with count equal to rate/100, which is
     * 10 ms. At 48000 Hz stereo, count is 480 and size is 480*2*2 = 1920, one whole pool buffer.
     */
    fun offer(data: ByteBuffer, bits: Int, rate: Int, channels: Int, count: Int) {
        val generation = epoch.get(); if (!current(generation)) return
        // The serial increases for rejected frames too.
        val serial = frameSequence.incrementAndGet()
        if (bits != 16 || rate !in intArrayOf(16000,24000,48000) || channels !in 1..2 || count != rate / 100) {
            formatFault.set(true)
            // The marker makes the assembler close the current segment and report the bad format
            // once.
            frames.trySend(Frame(ByteArray(0),0,0,0,-1,-1,now()))
            return
        }
        val size = count * channels * 2
        val bytes = pool.poll() ?: run { dropped.incrementAndGet(); return }
        if (size > bytes.size || data.remaining() < size) { pool.offer(bytes); dropped.incrementAndGet(); return }
        // Reading from a duplicate leaves the caller's buffer position unchanged.
        try { data.duplicate().get(bytes, 0, size) } catch (_: Exception) {
            bytes.fill(0); pool.offer(bytes); dropped.incrementAndGet(); return
        }
        val frame = Frame(bytes, size, rate, channels, serial, generation, now())
        // The check is repeated because stop may have run during the copy. A full channel also
        // counts as a dropped frame.
        if (!current(generation) || !frames.trySend(frame).isSuccess) { release(frame); dropped.incrementAndGet() }
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        stop()
        frames.cancel(); ready.cancel(); assembler.cancel(); uploader.cancel()
    }

    private val assembler = scope.launch(dispatcher) {
        // The first 44 bytes stay reserved for the header, so audio starts at offset 44.
        val buffer = ByteArray(MAX_WAV_BYTES); var offset = 44; var accepted = 0L
        var rate = 0; var channels = 0; var segmentEpoch = -1L; var first = -1L; var last = -1L; var created = 0L
        fun reset() { buffer.fill(0); offset = 44; accepted = 0; rate = 0; channels = 0; segmentEpoch = -1; first = -1; last = -1; created = 0 }
        fun flush() {
            if (offset <= 44 || segmentEpoch < 0 || accepted == 0L) { reset(); return }
            // The 44 reserved bytes get the RIFF header of 16-bit PCM at the segment's rate and channels.
            ByteBuffer.wrap(buffer, 0, 44).order(ByteOrder.LITTLE_ENDIAN).run {
                // For a full segment, offset is 384044, so the RIFF size is 384036 and the data
                // size 384000. The byte rate is 48000*2*2 = 192000 and the block align is 4.
                put("RIFF".toByteArray()); putInt(offset - 8); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1)
                putShort(channels.toShort()); putInt(rate); putInt(rate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
                put("data".toByteArray()); putInt(offset - 44)
            }
            // The segment gets its own copy, so buffer can be zeroed and reused.
            val segment = WavSegment(UUID.randomUUID().toString(), segmentSequence.incrementAndGet(), segmentEpoch, now(), buffer.copyOf(offset))
            reset()
            if (ready.trySend(segment).isSuccess) { val value = queued.incrementAndGet(); peak.accumulateAndGet(value) { a, b -> maxOf(a, b) } } else lost(segment)
        }
        try { while (isActive) { val frame = frames.receive()
            if (frame.size == 0) { if (formatFault.compareAndSet(true,false)) status("PCM format nije WebRTC razina 16/16/48k/1/10ms; segment odbačen"); flush(); continue }
            if (!current(frame.epoch)) { release(frame); flush(); continue }
            // A change of epoch, rate or channels closes the segment, so each WAV has one format.
            if (segmentEpoch >= 0 && (frame.epoch != segmentEpoch || frame.rate != rate || frame.channels != channels)) flush()
            // The segment closes once capture time reaches 2000 ms after its first frame, or when
            // the buffer is full. 200 frames of 1920 bytes fill 384044 exactly, so the 201st frame
            // starts a new segment.
            if (first >= 0 && (frame.captured - created >= SEGMENT_MS || offset + frame.size > buffer.size)) flush()
            if (first < 0) { segmentEpoch = frame.epoch; rate = frame.rate; channels = frame.channels; first = frame.sequence; created = frame.captured }
            last = frame.sequence
            frame.bytes.copyInto(buffer, offset, 0, frame.size); offset += frame.size
            // This counts sample frames, not bytes: 1920/(2*2) = 480.
            accepted += frame.size / (channels * 2); release(frame)
        } } finally { drainFrames(); flush() }
    }
    /**
     * Each segment taken off the channel lowers queued, whatever then happens to it.
     */
    private val uploader = scope.launch(dispatcher) { try { for (segment in ready) {
        queued.decrementAndGet()
        var success = false
        try {
            // A stale segment or one older than MAX_WAV_AGE_MS is skipped, and the finally block
            // counts it as dropped.
            if (!current(segment.epoch) || now() - segment.captured !in 0..MAX_WAV_AGE_MS) continue
            // A separate task lets stop cancel the send through upload. The lambda lets sender ask
            // whether the segment is still live.
            val task = scope.async(dispatcher) { sender.send(segment) { current(segment.epoch) } }; upload.set(task)
            // If the send fails or throws while still current, stop ends the session and nothing
            // is retried. A cancellation is rethrown only when the uploader itself is no longer
            // active. The task is joined without cancellation before the segment is cleared.
            try {
                if (!current(segment.epoch)) task.cancel()
                if (task.await() && current(segment.epoch)) { success=true; sentCount.incrementAndGet(); status("Upload potvr\u0111en; transkript se prima zasebno preko WSS-a") } else if (current(segment.epoch)) { stop(); status("Prijenos zaustavljen; nema automatskog ponavljanja") }
            } catch (e: CancellationException) { if (!isActive) throw e } catch (_: Exception) { stop(); status("Prijenos zaustavljen; nema automatskog ponavljanja") } finally { upload.compareAndSet(task,null); withContext(NonCancellable) { task.cancelAndJoin() } }
        } finally { if (!success) droppedSegments.incrementAndGet(); segment.clear() }
    } } finally { drainReady() } }

    /**
     * A segment closes after SEGMENT_MS of audio or when MAX_WAV_BYTES would be exceeded: the
     * header plus two seconds of 48 kHz stereo PCM16.
     */
    companion object { const val WAV_CAPACITY=2; const val MAX_WAV_AGE_MS=4000L; const val SEGMENT_MS=2000L; const val MAX_WAV_BYTES=44 + 48_000 * 2 * 2 * 2 }
}
