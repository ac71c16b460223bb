/*
 * Buffers captured PCM audio through a PcmSegmentTransport that cuts it into WAV segments and
 * uploads each one over HTTPS for speech-to-text, reporting the enabled flag, status and metrics
 * to SttUploadStore. Audio enters through offer, goes to the transport, and reaches the
 * SegmentSender, which posts the segment and passes the JSON reply to sttUploadAccepted. The
 * allowed gate is checked between every step, and a collector over four state flows turns
 * uploading off when the gate is false. close stops the transport and cancels the scope that runs
 * the collector and the metrics ticker.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.os.SystemClock
import com.cynovex.hxtalk.phase3.TestCalling
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject

class PcmSttUpload(
    context: Context,
    private val call: StateFlow<CallState>,
) {
    private val session = TestCalling.get(context)
    @Volatile private var binding: SttBinding? = null
    @Volatile private var enabled = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds at most one running HTTP call, so cancel can abort it and send refuses to start a
     * second upload alongside it.
     */
    private val inFlight = AtomicReference<Call?>()
    /**
     * No redirects and no retries; callTimeout caps the whole exchange at 6 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build()
    private val transport = PcmSegmentTransport(
        scope,
        object : SegmentSender {
            override suspend fun send(segment: WavSegment, allowed: () -> Boolean): Boolean {
                if (!allowed()) return false
                val wav = segment.wav; val id = segment.id
                val b = binding ?: return false
                val call = b.call ?: return false
                // Fetching the token may suspend, so the gate is checked again afterwards.
                val token = session.textRoomToken()
                    .also { if (!allowed()) return false }
                val request = Request.Builder()
                    .url(
                        "https://api.example/staging/conversations/v1/stt/calls/$call/segments/$id",
                    )
                    .header("Authorization", "Bearer $token")
                    .header("Cache-Control", "no-store")
                    .post(object : RequestBody() {
                        override fun contentType() = "audio/wav".toMediaType()
                        override fun contentLength() = wav.size.toLong()
                        // One-shot because writeTo can throw partway through, so OkHttp must not
                        // replay the body.
                        override fun isOneShot() = true
                        override fun writeTo(sink: BufferedSink) {
                            var offset = 0
                            // Writes in 4096-byte chunks and checks the gate before each one, so a
                            // 10000-byte WAV goes out as 4096, 4096 and 1808 bytes.
                            while (offset < wav.size) {
                                if (!allowed()) throw IOException("Upload cancelled")
                                val count = minOf(4096, wav.size - offset)
                                sink.write(wav, offset, count); offset += count
                            }
                        }
                    }).build()
                val http = client.newCall(request)
                // If another call already holds the slot, this segment is rejected rather than
                // sent in parallel.
                if (!inFlight.compareAndSet(null, http)) return false
                // The finally block clears the slot only if it still holds this call, and cancels
                // the call in every case.
                return try {
                    if (!allowed()) return false
                    withContext(Dispatchers.IO) {
                        http.execute().use { r ->
                            val ok = r.isSuccessful && allowed() && r.body?.let {
                                // Replies larger than 2048 bytes are not accepted.
                                it.source().apply { request(2049); if (buffer.size > 2048) return@use false }
                                // request(2049) buffers at most one byte past the limit, so any
                                // larger reply fails. The parsed body, status code and WAV size
                                // then go to sttUploadAccepted, whose result decides success.
                                val body = JSONObject(it.source().readUtf8())
                                sttUploadAccepted(body, id, r.code, wav.size)
                            } ?: false
                            ok
                        }
                    }
                } finally { inFlight.compareAndSet(http, null); http.cancel() }
            }

            // getAndSet clears the slot first, so the compareAndSet in send's finally block then
            // does nothing.
            override fun cancel() = inFlight.getAndSet(null)?.cancel() ?: Unit
        },
        ::allowed,
        SystemClock::elapsedRealtime,
        { status ->
            if (status.startsWith("Prijenos") || status.startsWith("Nepodržan") ||
                status.startsWith("Dosegnut")
            )
                // Statuses with these prefixes switch uploading off before the status is
                // published; any other status keeps the current flag.
                enabled = false
            SttUploadStore.publish(this, enabled, status)
        },
    )
    init {
        SttUploadStore.bind(this)
        scope.launch {
            // Any change in the four flows re-evaluates allowed, and a false result disables the
            // upload.
            combine(
                call, session.state, PassivePcmStore.requested, SttBindingStore.state,
            ) { _, _, _, _ -> allowed() }.collect { if (!it) enable(false) }
        }
        scope.launch {
            while (isActive) {
                delay(500)
                // Republishes the last status with fresh transport metrics, so observers see the
                // metrics update even when the status does not change.
                SttUploadStore.publish(this@PcmSttUpload, enabled,
                    SttUploadStore.state.value.status, transport.metrics())
            }
        }
    }

    private fun allowed(): Boolean = false

    /**
     * Passing false stops the transport and publishes the new status; passing true changes nothing
     * here.
     */
    fun enable(value: Boolean) {
        if (!value) {
            enabled = false
            transport.stop()
            SttUploadStore.publish(this, false, "Transport isključen")
            return
        }
    }

    fun offer(
        data: ByteBuffer, bits: Int, rate: Int, channels: Int, frames: Int,
    ) = transport.offer(data, bits, rate, channels, frames)
    fun pause() = enable(false)
    /**
     * The scope is cancelled only after the transport is closed, and the store is unbound last.
     */
    fun close() {
        enabled = false
        transport.close()
        scope.cancel()
        SttUploadStore.unbind(this)
    }
}
