/*
 * Wraps a single validated HTTPS origin and builds every authenticated request to the /auth/v1 API
 * from it: JSON exchanges, a WAV segment upload, a text-to-speech audio call and three WebSocket
 * streams. WebSocket and audio calls derive clients from the injected base client with their own
 * timeouts, while send and sendWav share the unpooled HTTP/1.1 client held in requests. Callback
 * results are bridged into suspending functions whose cancellation cancels the underlying call.
 * Response bodies are read under fixed size caps, and transport, status and parse failures are
 * mapped to AuthFailure or AuthStatus.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.WavSegment
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import org.json.JSONObject
import java.io.IOException

/**
 * The default client never follows redirects or retries, and caps connecting at 10 s, reads at 12
 * s and each whole call at 15 s; every derived client inherits these unless it overrides them.
 */
class AuthHttps(
    origin: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build(),
    internetPilotEnabled: Boolean = false,
) : AuthHttp {
    /**
     * The raw origin is only kept after AuthOrigin.validate accepts it, with the pilot flag passed
     * along, so every URL built below starts from the validated value.
     */
    val origin: String = AuthOrigin.validate(origin, internetPilotEnabled)
    /**
     * Keeping zero idle connections means each request opens a fresh HTTP/1.1 connection that is
     * not reused afterwards.
     */
    private val requests = client.newBuilder()
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun openCallSocket(access: String, listener: WebSocketListener): WebSocket =
        client.newWebSocket(
            Request.Builder()
                .url("${origin.replaceFirst("https://", "wss://")}/auth/v1/calls/events")
                .header("Authorization", "Bearer ${authCredential(access)}")
                .header("X-HX-Call-Events", "1")
                .header("X-HX-Sync-Media", "1")
                .build(),
            listener,
        )

    fun speechSocket(access: String, call: String, segment: String, listener: WebSocketListener): WebSocket {
        // A zero timeout means no limit in OkHttp, so the speech stream can stay open and silent
        // for any length of time.
        val release = client.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        return release.newWebSocket(Request.Builder().url(
            "${origin.replaceFirst("https://", "wss://")}/auth/v1/calls/${authUuid(call)}/speech/stt/${authUuid(segment)}",
        ).header("Authorization", "Bearer ${authCredential(access)}").build(), listener)
    }

    fun speechAudio(access: String, call: String, author: String, message: String): Call {
        // The returned Call is not started, so the caller must execute or enqueue it; only gaps of
        // more than 20 s between reads end it, not its total length.
        val stream = client.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        return stream.newCall(Request.Builder()
            .url("$origin/auth/v1/calls/${authUuid(call)}/speech/tts/${authUuid(author)}/${authUuid(message)}")
            .header("Authorization", "Bearer ${authCredential(access)}")
            .header("Cache-Control", "no-store")
            .build())
    }

    /**
     * Returns true only when the server's receipt confirms this exact segment; inFlight is a
     * one-slot guard that callers share, so at most one upload runs at a time.
     */
    suspend fun sendWav(
        callId: String,
        segment: WavSegment,
        access: String,
        allowed: () -> Boolean,
        inFlight: AtomicReference<Call?>,
    ): Boolean {
        val request = Request.Builder()
            .url("$origin/auth/v1/calls/${authUuid(callId)}/stt/segments/${authUuid(segment.id)}")
            .header("Authorization", "Bearer ${authCredential(access)}")
            .header("Cache-Control", "no-store")
            .header("X-STT-Sequence", segment.sequence.toString())
            .post(object : RequestBody() {
                override fun contentType() = "audio/wav".toMediaType()
                override fun contentLength() = segment.wav.size.toLong()
                // Being one-shot tells OkHttp never to replay the body, which fits the allowed()
                // checks made while writing.
                override fun isOneShot() = true
                override fun writeTo(sink: BufferedSink) {
                    val chunk = 4096
                    // The body is written in 4096-byte chunks; a 10000-byte WAV is written at
                    // offsets 0, 4096 and 8192, and the last write is 1808 bytes.
                    for (offset in segment.wav.indices step chunk) {
                        // Throwing here aborts the upload mid-body, and the failure reaches
                        // onFailure, which resumes with false.
                        if (!allowed()) throw IOException("STT context ended")
                        sink.write(segment.wav, offset, minOf(chunk, segment.wav.size - offset))
                    }
                }
            }).build()
        // A context that has already ended returns before any call is created or the slot is
        // claimed.
        if (!allowed()) return false
        return suspendCancellableCoroutine { continuation ->
            val call = requests.newCall(request)
            // If another call already holds the slot, this upload is dropped with false and never
            // enqueued.
            if (!inFlight.compareAndSet(null, call)) {
                continuation.resume(false)
                return@suspendCancellableCoroutine
            }
            continuation.invokeOnCancellation { call.cancel() }
            // A call cancelled here is still enqueued, so it fails through onFailure and frees the
            // slot instead of leaving it held.
            if (!allowed()) call.cancel()
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    // The slot is cleared only if it still holds this call, so a newer upload's
                    // claim is never erased.
                    inFlight.compareAndSet(call, null)
                    if (continuation.isActive) continuation.resume(false)
                }
                override fun onResponse(call: Call, response: Response) {
                    val accepted = response.use {
                        runCatching {
                            if (!allowed()) return@runCatching false
                            if (response.code !in setOf(200, 202)) return@runCatching false
                            val source = response.body?.source() ?: return@runCatching false
                            // Reading at most 2049 bytes lets a body of more than 2048 bytes be
                            // rejected without reading all of it.
                            source.request(2049)
                            if (source.buffer.size > 2048) return@runCatching false
                            val receipt = JSONObject(source.readUtf8())
                            // A missing key throws JSONException, which runCatching turns into
                            // false; the fields must be exactly true, false and true as booleans,
                            // so strings such as "true" fail.
                            receipt.getString("id") == segment.id &&
                                receipt.get("accepted") == true &&
                                receipt.get("stored") == false &&
                                receipt.get("stt_performed") == true
                        }.getOrDefault(false)
                    }
                    inFlight.compareAndSet(call, null)
                    if (continuation.isActive) continuation.resume(accepted)
                }
            })
        }
    }

    /**
     * The 20 s pings keep an idle text stream alive and let a dead peer be detected, since read
     * and call timeouts are turned off.
     */
    fun openTextSocket(access: String, call: String, listener: WebSocketListener): WebSocket {
        val reader = client.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
        return reader.newWebSocket(Request.Builder()
            .url("${origin.replaceFirst("https://", "wss://")}/auth/v1/calls/${authUuid(call)}/messages/events")
            .header("Authorization", "Bearer ${authCredential(access)}")
            .build(), listener)
    }

    /**
     * A GET sends no body; any other method sends the given JSON, or an empty object when body is
     * null.
     */
    override suspend fun send(method: String, path: String, body: JSONObject?, access: String?): JSONObject {
        // A path outside /auth/v1/ or one with a query or fragment throws IllegalArgumentException
        // before any request is built.
        require(path.startsWith("/auth/v1/") && '?' !in path && '#' !in path)
        val target = origin + path
        val request = Request.Builder()
            .url(target)
            .header("Cache-Control", "no-store")
            .header("Connection", "close")
            .apply {
                if (access != null) header("Authorization", "Bearer ${authCredential(access)}")
                if (method == "POST" && path == "/auth/v1/calls/command" && body?.optString("action") == "accept") {
                    header("X-HX-Accept-Media", "1")
                }
                // The 36 characters of lowercase hex and hyphens match a UUID-shaped call id, so
                // only per-call incoming POSTs get this header.
                if (method == "POST" && Regex("/auth/v1/calls/[0-9a-f-]{36}/incoming").matches(path)) {
                    header("X-HX-Incoming-Profile", "1")
                }
            }
            .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The start time lets the network diagnostic report elapsed milliseconds.
        return suspendCancellableCoroutine { continuation ->
            val started = System.nanoTime()
            val call = requests.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(
                        AuthFailure(
                            AuthProblem.NETWORK,
                            authNetworkDiagnostic(
                                path,
                                error,
                                (System.nanoTime() - started) / 1_000_000,
                                call.isCanceled(),
                            ),
                        ),
                    )
                }
                override fun onResponse(call: Call, response: Response) {
                    val parsed = response.use {
                        runCatching {
                            // Retry-After is used only as whole seconds clamped to 1–86400; an
                            // HTTP-date or other non-numeric value gives null.
                            if (!response.isSuccessful) throw AuthStatus(
                                response.code,
                                response.header("Retry-After")?.toLongOrNull()?.coerceIn(1L, 86_400L),
                            )
                            val stream = response.body?.byteStream() ?: throw AuthFailure(AuthProblem.RESPONSE)
                            // Each cap is one byte over the allowed size, so filling the buffer
                            // proves the body was too large; an inbox body of exactly 524288 bytes
                            // leaves total below 524289 and is accepted.
                            val cap = when (path) {
                                "/auth/v1/messages/inbox" -> 512 * 1_024 + 1
                                "/auth/v1/calls/inbox" -> 512 * 1_024 + 1
                                "/auth/v1/contacts/resolve-batch" -> 128 * 1_024 + 1
                                "/auth/v1/messages" -> 64 * 1_024 + 1
                                else -> 16 * 1_024 + 1
                            }
                            val buffer = ByteArray(cap)
                            var total = 0
                            // A single read may return fewer bytes than asked, so reading repeats
                            // until end of stream or a full buffer.
                            while (total < buffer.size) {
                                val read = stream.read(buffer, total, buffer.size - total)
                                if (read < 0) break
                                total += read
                            }
                            if (total == buffer.size) throw AuthFailure(AuthProblem.RESPONSE)
                            JSONObject(String(buffer, 0, total))
                        }
                    }
                    // A response that arrives after cancellation is dropped, since the coroutine
                    // can no longer be resumed.
                    if (!continuation.isActive) return
                    parsed.fold(continuation::resume) { error ->
                        continuation.resumeWithException(
                            when (error) {
                                is AuthStatus, is AuthFailure -> error as Exception
                                is IOException -> {
                                    // On these routes a transport loss is reported as a network failure
                                    // with a diagnostic; elsewhere it becomes a response failure.
                                    val input = method == "GET" &&
                                        Regex("/auth/v1/calls/[0-9a-f-]{36}/speech/config").matches(path)
                                    val presence = method == "POST" &&
                                        Regex("/auth/v1/calls/[0-9a-f-]{36}/text-room").matches(path)
                                    // The optional group means both /messages and /speech/messages
                                    // under a call id count as this route.
                                    val completeExchange = method == "POST" &&
                                        Regex("/auth/v1/calls/[0-9a-f-]{36}/(?:speech/)?messages")
                                            .matches(path)
                                    if (input || presence || completeExchange) {
                                        AuthFailure(
                                            AuthProblem.NETWORK,
                                            authNetworkDiagnostic(
                                                path,
                                                error,
                                                (System.nanoTime() - started) / 1_000_000,
                                                call.isCanceled(),
                                            ),
                                        )
                                    } else {
                                        AuthFailure(AuthProblem.RESPONSE)
                                    }
                                }
                                else -> AuthFailure(AuthProblem.RESPONSE)
                            },
                        )
                    }
                }
            })
        }
    }
}
