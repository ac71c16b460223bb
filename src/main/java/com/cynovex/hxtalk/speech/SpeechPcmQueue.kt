/*
 * Buffers 16-bit PCM between a producer calling put and one suspending reader calling nextFrame,
 * with every field guarded by this object's monitor. Before startSending, audio goes to a
 * four-second startup ring that keeps only the newest bytes. After it, audio goes to a two-second
 * live ring that refuses chunks that do not fit. Boundaries are absolute byte offsets in the
 * produced stream, and the reader returns a Boundary frame when it reaches one. A conflated
 * channel wakes the reader, and clear closes it so the reader returns null.
 */
package com.cynovex.hxtalk.speech

import kotlinx.coroutines.channels.Channel

internal class SpeechPcmQueue(val rate: Int) {
    init {
        require(rate in setOf(16000, 24000, 48000))
    }

    /**
     * Sized as rate * 2 bytes per second for four seconds, so 128000 bytes at 16000.
     */
    private val startup = Ring(rate * 2 * 4)
    private val live = Ring(rate * 2 * 2)
    /**
     * Each pair holds a stream offset and a continuation flag; offsets come from produced, which
     * never decreases, so the deque stays in ascending order.
     */
    private val boundaries = ArrayDeque<Pair<Long, Boolean>>()
    /**
     * Conflated, so repeated signals merge into one pending wake and trySend never blocks the
     * producer.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var ready = false
    private var finished = false
    private var cancelled = false
    /**
     * produced and consumed count bytes since creation; trimmed startup bytes count as consumed so
     * boundary offsets stay in the same coordinates.
     */
    private var produced = 0L
    private var consumed = 0L
    private var dropped = 0L

    /**
     * Equals the startup capacity plus the live capacity, which is six seconds of audio.
     */
    val capacityBytes = rate * 2 * 6
    val queuedBytes: Long @Synchronized get() = (startup.size + live.size).toLong()
    val droppedBytes: Long @Synchronized get() = dropped

    /**
     * The caller's array is zero-filled in the finally block on every exit path, including CLOSED,
     * FULL and a failed require.
     */
    @Synchronized fun put(pcm: ByteArray): PcmOffer {
        try {
            require(pcm.isNotEmpty() && pcm.size % 2 == 0)
            if (cancelled || finished) return PcmOffer.CLOSED
            if (ready) {
                // All-or-nothing: a chunk that would overflow the live ring is refused whole and
                // nothing is queued.
                if (live.size + pcm.size > live.limit) return PcmOffer.FULL
                live.put(pcm)
                wake.trySend(Unit)
                return PcmOffer.ACCEPTED
            }
            // Before sending starts, keep only the newest audio that fits the startup buffer.
            val drop = maxOf(0, pcm.size - startup.limit)
            // At 16000, with limit 128000 and 100000 bytes held, a 40000-byte chunk gives drop 0
            // and evicted 12000 oldest bytes. A 200000-byte chunk skips its first 72000 bytes and
            // evicts everything held.
            val evicted = maxOf(0, startup.size + pcm.size - drop - startup.limit)
            startup.discard(evicted)
            startup.put(pcm, drop)
            dropped += (drop + evicted).toLong()
            consumed += (drop + evicted).toLong()
            // Boundaries that now fall inside discarded audio are removed, while one exactly at
            // consumed is kept.
            while (boundaries.firstOrNull()?.first?.let { it < consumed } == true) boundaries.removeFirst()
            wake.trySend(Unit)
            return if (drop + evicted > 0) PcmOffer.STARTUP_TRIMMED else PcmOffer.ACCEPTED
        } finally {
            produced = consumed + startup.size + live.size
            pcm.fill(0)
        }
    }

    /**
     * Returns false once closed or when eight boundaries are pending. A second call at the same
     * offset adds nothing but still returns true, and the first flag is kept.
     */
    @Synchronized fun boundary(continuation: Boolean = false): Boolean {
        if (cancelled || finished || boundaries.size >= 8) return false
        if (boundaries.lastOrNull()?.first != produced) boundaries.addLast(produced to continuation)
        wake.trySend(Unit)
        return true
    }

    @Synchronized fun startSending(): Boolean {
        if (cancelled) return false
        ready = true
        wake.trySend(Unit)
        return true
    }

    /**
     * For readers that expect audio only; reaching a boundary throws IllegalStateException.
     */
    suspend fun next(): ByteArray? = when (val item = nextFrame()) {
        null -> null
        is SpeechPcmFrame.Audio -> item.bytes
        is SpeechPcmFrame.Boundary -> error("Use framed PCM reader")
    }

    suspend fun nextFrame(): SpeechPcmFrame? {
        while (true) {
            synchronized(this) {
                if (cancelled) return null
                // Throws IllegalStateException if called before startSending.
                check(ready)
                if (boundaries.firstOrNull()?.first == consumed) {
                    return SpeechPcmFrame.Boundary(boundaries.removeFirst().second)
                }
                // Never read past the next pending boundary.
                val distance = boundaries.firstOrNull()?.first?.minus(consumed) ?: 9600L
                // With consumed 5000 and a boundary at 8000, at most 3000 bytes are read, so the
                // next call returns the Boundary.
                val maximum = distance.coerceAtMost(9600L).toInt()
                // Startup audio is drained before live audio, which keeps the bytes in arrival
                // order.
                if (startup.size > 0) return SpeechPcmFrame.Audio(startup.take(maximum).also { consumed += it.size })
                if (live.size > 0) return SpeechPcmFrame.Audio(live.take(maximum).also { consumed += it.size })
                if (finished) return null
            }
            // Suspends outside the lock. After clear closes the channel, this returns at once and
            // the loop sees cancelled and returns null.
            wake.receiveCatching()
        }
    }

    /**
     * The reader still gets the remaining audio and returns null only once both rings are empty.
     */
    @Synchronized fun finish() {
        finished = true
        wake.trySend(Unit)
    }

    @Synchronized fun clear() {
        cancelled = true
        finished = true
        startup.clear()
        live.clear()
        boundaries.clear()
        wake.close()
    }

    companion object {
        const val LIVE_SECONDS = 2
        const val PACKET_BYTES = 9600
        const val STARTUP_SECONDS = 4
    }

    /**
     * Fixed-capacity circular buffer in which head indexes the oldest byte, and bytes that are
     * discarded or cleared are zero-filled.
     */
    private class Ring(val limit: Int) {
        private val data = ByteArray(limit)
        private var head = 0
        var size = 0
            private set
        fun put(bytes: ByteArray, offset: Int = 0) {
            val count = bytes.size - offset
            check(size + count <= limit)
            // With limit 10, head 6, size 2 and 5 bytes, the first 2 go to indexes 8 and 9 and the
            // other 3 wrap to indexes 0 to 2.
            val tail = (head + size) % limit
            val first = minOf(count, limit - tail)
            bytes.copyInto(data, tail, offset, offset + first)
            bytes.copyInto(data, 0, offset + first, bytes.size)
            size += count
        }
        fun discard(count: Int) {
            require(count in 0..size && count % 2 == 0)
            val first = minOf(count, limit - head)
            data.fill(0, head, head + first)
            data.fill(0, 0, count - first)
            head = (head + count) % limit
            size -= count
        }
        fun take(maximum: Int = 9600): ByteArray {
            // Never returns more than 9600 bytes, whatever maximum is passed.
            val count = minOf(size, maximum.coerceAtMost(9600))
            val result = ByteArray(count)
            val first = minOf(count, limit - head)
            data.copyInto(result, 0, head, head + first)
            data.copyInto(result, first, 0, count - first)
            discard(count)
            return result
        }
        fun clear() {
            data.fill(0)
            head = 0
            size = 0
        }
    }
}
