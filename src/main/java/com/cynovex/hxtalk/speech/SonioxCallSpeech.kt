/*
 * Runs speech for one call at a time: it fetches a VAD configuration, captures microphone PCM into
 * uploads, streams each upload over its own WebSocket, and plays spoken messages received as JSON.
 * The binding together with the epoch counter marks the current call context, and captureEpoch
 * marks the current capture. Asynchronous callbacks and jobs recheck these before acting, so work
 * started for an earlier context or capture stops or does nothing. A failure pauses capture and
 * schedules either a backoff recovery or an admission recovery that fetches the configuration
 * again. permanentFailure blocks both kinds of recovery. context() binds a call, sets the
 * microphone and hearing flags, and tears state down; shared fields are guarded by the instance
 * monitor.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountCallIdentity
import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthHttps
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthSession
import com.cynovex.hxtalk.account.AuthStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Builds the first frame for a stream that is not in message mode. require throws
 * IllegalArgumentException unless rate is one of the three listed rates, sequence is positive and
 * language is one of the nine listed codes. For example, (16000, 1, "en") produces type pcm,
 * sample_rate 16000, sequence 1 and language en.
 */
fun speechPcmConfiguration(
    rate: Int,
    sequence: Long,
    language: String,
): JSONObject {
    require(rate in setOf(16_000, 24_000, 48_000) && sequence > 0 && language in setOf("hr", "en", "de", "es", "pt", "zh", "ja", "ko", "it"))
    return JSONObject()
        .put("type", "pcm")
        .put("sample_rate", rate)
        .put("sequence", sequence)
        .put("language", language)
}

/**
 * output returns a new SpeechOutput for each played message id. readyTimeoutMs limits the time
 * from queueing an utterance until its socket is ready. finalTimeoutMs limits the wait for the
 * stream to end after audio stops. socketFactory is replaced by a fake in tests through the
 * internal constructor.
 */
class SonioxCallSpeech internal constructor(
    internal val session: AuthSession,
    internal val http: AuthHttps,
    parent: CoroutineScope,
    private val output: (String) -> SpeechOutput,
    internal val metrics: SpeechMetrics = SpeechMetrics(SonioxCallSpeechClock),
    internal val diagnostics: SpeechDiagnostics = SpeechDiagnostics(),
    private val recovery: SpeechRecovery = SpeechRecovery(SonioxCallSpeechClock),
    // Arguments are access, call and segment id, in AuthHttps.speechSocket's order.
    internal val socketFactory: (String, String, String, WebSocketListener) -> WebSocket = SonioxCallSpeechSocket(http),
    private val readyTimeoutMs: Long = 8_000,
    private val finalTimeoutMs: Long = 6_000,
    private val admissionRecovery: SpeechAdmissionRecovery = SpeechAdmissionRecovery(SonioxCallSpeechClock)
) {
    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this
     * scope. A failing child does not cancel its siblings. close() cancels only this scope, and
     * all work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.IO)
    /**
     * Holds the user-visible status text; its initial value is also restored when the binding is
     * cleared.
     */
    internal val mutable = MutableStateFlow("Govor i čitanje poruka dostupni su tijekom poziva")
    val status: StateFlow<String> = mutable.asStateFlow()
    private val messageModeState = MutableStateFlow(false)
    val messageMode: StateFlow<Boolean> = messageModeState.asStateFlow()
    val activity = SpeechActivity(scope)
    /**
     * Numbers uploads within one call and is reset to 0 when the call id changes. incrementAndGet
     * means the first upload gets 1, which meets the sequence > 0 rule of speechPcmConfiguration.
     */
    private val sequence = AtomicLong()
    /**
     * Holds sender jobs that are still running. stopCapture cancels all of them, and each job
     * removes itself in its finally block.
     */
    private val uploads = mutableSetOf<Job>()
    /**
     * Holds the socket, audio request and output in use right now, so stop paths on other threads
     * can cancel them. Their owners clear these fields only through compareAndSet.
     */
    internal val activeSocket = AtomicReference<WebSocket?>()
    private val activeAudio = AtomicReference<Call?>()
    private val activeOutput = AtomicReference<SpeechOutput?>()
    /**
     * The queue holds at most 8 messages. received offers with trySend, and stopPlayback cancels
     * the queue and replaces it, which is why it is a var.
     */
    private var queue = Channel<SpokenMessage>(8)
    private var playback: Job? = null
    private val inbox = SpeechInbox()
    @Volatile internal var microphone = false
    @Volatile internal var paused = false
    @Volatile private var hearing = false
    /**
     * Incremented on every binding change. Jobs capture it as version, and allowed() rejects them
     * once it moves on.
     */
    @Volatile private var epoch = 0
    /**
     * Incremented when hearing turns off, so canPlay fails for any playback that started under the
     * old value.
     */
    @Volatile private var playbackEpoch = 0L
    @Volatile var language = "hr"
        private set
    @Volatile private var stream: Upload? = null
    @Volatile private var binding: SpeechBinding? = null
    /**
     * Set when begin refuses an utterance because two streams are pending. Audio callbacks then
     * zero frames until the utterance ends.
     */
    @Volatile private var droppingUtterance = false
    private var capture: SpeechPcmCapture? = null
    /**
     * Incremented by stopCapture. Capture callbacks and senders carry the value they started with
     * and go quiet once it differs.
     */
    @Volatile internal var captureEpoch = 0
    internal var config: SpeechVadConfig? = null
    private var sender: Job? = null
    /**
     * Counts uploads that are queued or sending in the current capture epoch. begin drops new
     * utterances while it is 2 or more.
     */
    private var deferredStreams = 0
    internal var recoveryJob: Job? = null
    private var setup: Job? = null
    private var currentCall: String? = null
    /**
     * A System.nanoTime deadline before which setup must not be retried; 0 means there is no
     * hold-off.
     */
    private var setupNotBeforeNanos = 0L
    private var authorizationWatch: Job? = null
    /**
     * Once true, setup and both recovery paths refuse to run. Only a new call id, or a later fail
     * with permanent = false, clears it.
     */
    internal var permanentFailure = false
    /**
     * Both start as null, so the first links call always records both stages.
     */
    private var textOnline: Boolean? = null
    private var signalingOnline: Boolean? = null
    /**
     * While true, scheduleRecovery hands off to scheduleAdmissionRecovery.
     */
    private var waitingForAdmission = false

    @Synchronized
    fun links(text: Boolean, signaling: Boolean) {
        // A stage is recorded only when a link changes, not on repeated calls with the same value.
        if (textOnline != text) diagnostics.record(if (text) SpeechStage.TEXT_LINK_READY else SpeechStage.TEXT_LINK_LOST)
        if (signalingOnline != signaling) diagnostics.record(if (signaling) SpeechStage.SIGNAL_ONLINE else SpeechStage.SIGNAL_OFFLINE)
        textOnline = text
        signalingOnline = signaling
    }
    @Synchronized
    fun language(value: String) { require(value in setOf("hr", "en", "de", "es", "pt", "zh", "ja", "ko", "it")); if (value != language) { language = value; stopCapture(SpeechStop.LANGUAGE_CHANGED); updateCapture() } }

    /**
     * One utterance, or one message-mode stream. id is a random UUID that serves as the segment id
     * on the socket, and pcm buffers audio until the socket is ready.
     */
    internal class Upload(
        val id: String,
        val sequence: Long,
        val rate: Int,
        val language: String,
        val messages: Boolean = false
    ) {
        /**
         * Written by the socket listener thread and read by the sender coroutine and the capture
         * callbacks. Once true, no more audio or control frames are sent.
         */
        @Volatile var completed = false
        /**
         * Makes sure a startup trim is reported to metrics and diagnostics once per upload.
         */
        var lossReported = false
        val pcm = SpeechPcmQueue(rate)
        val createdNanos = System.nanoTime()
        fun clear() = pcm.clear()
    }

    /**
     * True only while a binding exists with the same caption and epoch has not changed. roster()
     * swaps in a copy with the same caption, so member updates do not invalidate running jobs.
     */
    internal fun allowed(target: SpeechBinding, version: Int): Boolean {
        val current = binding ?: return false
        return current.caption == target.caption && epoch == version
    }

    internal fun identityMatches(identity: AccountCallIdentity, target: SpeechBinding) =
        identity.account == target.caption.user && identity.session == target.caption.session

    /**
     * require throws unless the version is 1. message_mode 2 selects the message keys and the
     * server's stream_idle_ms; any other value uses silence_ms and vad_rms with a fixed 10000. A
     * missing key makes getInt or getDouble throw JSONException, which the setup paths treat as a
     * setup failure.
     */
    internal fun parseConfiguration(response: JSONObject): SpeechVadConfig {
        require(response.getInt("version") == 1)
        val messages = response.optInt("message_mode") == 2
        return SpeechVadConfig(
            response.getInt("prebuffer_ms"),
            response.getInt(if (messages) "message_pause_ms" else "silence_ms"),
            response.getInt("vad_start_ms"),
            response.getDouble(if (messages) "message_vad_rms" else "vad_rms"),
            response.getInt("max_utterance_seconds"),
            messages,
            if (messages) response.getInt("stream_idle_ms") else 10000
        )
    }

    @Synchronized
    internal fun configured(target: SpeechBinding, version: Int, parsed: SpeechVadConfig) {
        if (!allowed(target, version)) return
        config = parsed
        messageModeState.value = parsed.continuous
        paused = false
        startPlayback(target, version)
        // Ends the call context as soon as the signed-in session no longer matches the caption.
        authorizationWatch = scope.launch {
            if (!allowed(target, version)) return@launch
            // Waits 500 ms before the first check and between checks. The loop ends quietly once
            // the context is stale.
            delay(500)
            while (true) {
                if (!session.matchesContext(target.caption.user, target.caption.session)) {
                    context(null, mic = false, hear = false, stop = SpeechStop.SESSION_CHANGED)
                    return@launch
                }
                if (!allowed(target, version)) return@launch
                delay(500)
            }
        }
        // If updateCapture below fails the capture and sets paused, the status set by fail is not
        // overwritten.
        diagnostics.record(SpeechStage.CONFIG_READY, code = 200)
        updateCapture()
        if (!paused) mutable.value = "Govor i čitanje poruka su spremni"
    }

    /**
     * Does nothing for a stale target, after a permanent failure, or while a setup job is still
     * active.
     */
    internal fun startSetup(target: SpeechBinding, version: Int) {
        synchronized(this) {
            if (!allowed(target, version) || permanentFailure || setup?.isActive == true) return
            // During a hold-off left by an earlier failure, no request is sent now.
            // scheduleRecovery waits at least the rest of the hold-off instead.
            if (setupNotBeforeNanos > System.nanoTime()) { scheduleRecovery(target, version, 0); return }
            setup = scope.launch(start = CoroutineStart.LAZY) { sendSetup(target, version) }.also { it.start() }
        }
    }

    /**
     * Fetches the configuration with the current identity. It checks the session before the
     * request and again after the response, since the session can change while the request is in
     * flight. Success is applied under the monitor and resets the backoff. Cancellation is
     * rethrown, so cancelling setup is not counted as a failure.
     */
    private suspend fun sendSetup(target: SpeechBinding, version: Int) {
        try {
            val identity = session.callIdentity()
            if (!identityMatches(identity, target)) throw AuthFailure(AuthProblem.SESSION)
            val response = http.send("GET", "/auth/v1/calls/${target.caption.call}/speech/config", null, identity.access)
            val parsed = parseConfiguration(response as JSONObject)
            if (!session.matchesContext(target.caption.user, target.caption.session)) throw AuthFailure(AuthProblem.SESSION)
            synchronized(this) {
                if (!allowed(target, version)) return
                recovery.reset()
                configured(target, version, parsed)
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            val failure = speechSetupFailure(error)
            diagnostics.record(SpeechStage.RECOVERY, failure.fault, failure.code)
            synchronized(this) {
                if (!allowed(target, version)) return
                // A non-retryable failure stops all further setup for this call, and a retryable
                // one starts admission recovery. For example, retryAfterMs 2000 moves the deadline
                // 2,000,000,000 ns ahead.
                if (!failure.retryable) { permanentFailure = true; return }
                setupNotBeforeNanos = System.nanoTime() + failure.retryAfterMs * 1_000_000
                scheduleAdmissionRecovery(target, version, failure.retryAfterMs)
            }
        }
    }

    @Synchronized
    internal fun updateCapture() {
        val target = binding
        val active = target != null && microphone && !paused && config != null
        if (active && target != null) {
            if (capture != null) return
            val version = epoch
            val captureVersion = captureEpoch
            val cfg = config!!
            capture = SpeechPcmCapture(
                scope,
                cfg,
                { rate -> begin(target, version, captureVersion, rate) },
                { audio ->
                    if (captureEpoch == captureVersion && microphone) {
                        // droppingUtterance is read before taking the lock. Dropped frames are
                        // zeroed instead of being queued.
                        if (droppingUtterance) {
                            audio.fill(0)
                        } else {
                            synchronized(this) {
                                // Everything is checked again under the monitor, because
                                // stopCapture or fail may have run between the outer check and
                                // acquiring the lock.
                                if (captureEpoch == captureVersion && allowed(target, version) && microphone && !droppingUtterance) {
                                    var current = stream
                                    // A finished message-mode stream is replaced before more audio is queued.
                                    if (config?.continuous == true && current != null && current.completed) {
                                        begin(target, version, captureVersion, current.rate)
                                        current = stream
                                    }
                                    // Audio with no open upload is zeroed and reported as
                                    // BUFFER_FULL, which pauses capture.
                                    if (current == null) {
                                        audio.fill(0)
                                        fail(target, version, SpeechFault.BUFFER_FULL, captureVersion)
                                    } else {
                                        // ACCEPTED needs no action. STARTUP_TRIMMED reports lost
                                        // leading audio but keeps streaming. FULL or CLOSED fails
                                        // the capture.
                                        when (current.pcm.put(audio)) {
                                            PcmOffer.ACCEPTED -> Unit
                                            PcmOffer.STARTUP_TRIMMED -> startupLoss(target, version, captureVersion, current)
                                            PcmOffer.FULL, PcmOffer.CLOSED -> fail(target, version, SpeechFault.BUFFER_FULL, captureVersion)
                                        }
                                    }
                                } else {
                                    audio.fill(0)
                                }
                            }
                        }
                    } else {
                        audio.fill(0)
                    }
                },
                {
                    // This callback handles the end of speech. In message mode the stream stays
                    // open and a boundary is queued; if an unfinished stream cannot take the
                    // boundary, the capture fails. Otherwise the queue is finished and stream is
                    // cleared, so the next begin opens a new upload. droppingUtterance is reset so
                    // the next utterance can be accepted.
                    synchronized(this) {
                        if (captureEpoch == captureVersion) {
                            activity.speaking(false)
                            if (config?.continuous == true) {
                                val current = stream
                                if (current != null && !current.completed && !current.pcm.boundary()) {
                                    fail(target, version, SpeechFault.BUFFER_FULL, captureVersion)
                                }
                            } else {
                                stream?.pcm?.finish(); stream = null
                            }
                            droppingUtterance = false
                        }
                    }
                },
                { fault ->
                    if (captureEpoch == captureVersion && microphone) {
                        // Reported only while this capture is current and the microphone is on.
                        metrics.mark("pcm_dropped")
                        fail(target, version, fault, captureVersion)
                    }
                },
                { bytes -> if (captureEpoch == captureVersion) diagnostics.record(SpeechStage.CAPTURE, pcmBytes = bytes) },
                {
                    // Queues a boundary with true, which the sender sends as a continue control.
                    // If an unfinished stream cannot take it, the capture fails.
                    synchronized(this) {
                        if (captureEpoch == captureVersion) {
                            val current = stream
                            if (current != null && !current.completed && !current.pcm.boundary(true)) {
                                fail(target, version, SpeechFault.BUFFER_FULL, captureVersion)
                            }
                        }
                    }
                },
                {
                    // Finishes and clears the current stream in both modes.
                    synchronized(this) {
                        if (captureEpoch == captureVersion) {
                            stream?.pcm?.finish(); stream = null
                        }
                    }
                }
            )
            // stopCapture releases the same capture from SonioxPcmStore.
            SonioxPcmStore.bind(capture!!)
            diagnostics.record(SpeechStage.CAPTURE)
        } else if (capture != null) stopCapture(if (!microphone) SpeechStop.MUTED else SpeechStop.SUSPENDED)
    }

    @Synchronized
    private fun stopCapture(reason: SpeechStop) {
        activity.speaking(false)
        if (capture != null || uploads.isNotEmpty() || activeSocket.get() != null) diagnostics.record(SpeechStage.STOP, queuedBytes = stream?.pcm?.queuedBytes ?: 0L, pendingStreams = deferredStreams, stop = reason)
        captureEpoch++
        droppingUtterance = false
        capture?.let { SonioxPcmStore.release(it); it.close() }
        capture = null
        stream?.clear()
        stream = null
        // Cancelled senders skip their deferredStreams decrement because captureEpoch has changed,
        // which is why the count is set back to 0 here.
        uploads.toList().forEach { it.cancel() }
        uploads.clear()
        sender = null
        deferredStreams = 0
        activeSocket.getAndSet(null)?.cancel()
    }

    @Synchronized
    private fun begin(target: SpeechBinding, version: Int, captureVersion: Int, rate: Int) {
        if (!allowed(target, version) || captureEpoch != captureVersion || !microphone) return
        activity.speaking(true)
        if (config?.continuous == true && stream?.completed == true) stream = null
        if (config?.continuous == true && stream != null) {
            if (stream!!.rate != rate) fail(target, version, SpeechFault.CAPTURE_FORMAT, captureVersion)
            return
        }
        // For example, with one upload sending and one waiting, a third utterance is dropped. Its
        // frames are zeroed until the end callback clears droppingUtterance.
        if (deferredStreams >= 2) {
            stream = null
            droppingUtterance = true
            metrics.mark("pcm_dropped")
            diagnostics.record(SpeechStage.UTTERANCE_DROPPED, pendingStreams = deferredStreams)
            mutable.value = "Veza je prespora za sav govor. Dio govora nije transkribiran; obrada se nastavlja."
            return
        }
        droppingUtterance = false
        val upload = Upload(UUID.randomUUID().toString(), sequence.incrementAndGet(), rate, language, config?.continuous == true)
        stream = upload
        metrics.mark("speech_start", upload.id)
        // Each new sender joins the sender before it, so sockets open one at a time in utterance
        // order.
        val preceding = sender
        deferredStreams += 1
        diagnostics.record(SpeechStage.QUEUED, segment = upload.id, pendingStreams = deferredStreams)
        // The job starts lazily and is added to uploads before it runs. This lets stopCapture
        // cancel it and lets its finally block remove it.
        sender = scope.launch(start = CoroutineStart.LAZY) {
            val phase = AtomicReference(SpeechStage.QUEUED)
            var opened: WebSocket? = null
            var authenticatedAccess: String? = null
            var maintenance: Job? = null
            // Capacity 1 makes repeated renew messages collapse into one pending signal, since
            // trySend drops any extra.
            val renewed = Channel<Unit>(1)
            val ready = CompletableDeferred<Unit>()
            val done = CompletableDeferred<Unit>()
            // Counts audio that was left unsent because the stream completed in the middle of
            // sending.
            var completionTailBytes = 0L
            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The socket names only the segment, so rate and language go in the first frame.
                    webSocket.send(if (upload.messages) JSONObject().put("type", "pcm").put("mode", "messages").put("sample_rate", rate).put("language", upload.language).toString() else speechPcmConfiguration(rate, upload.sequence, upload.language).toString())
                    ready.complete(Unit)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Only a renew type matters. Text that is not valid JSON is ignored through
                    // runCatching.
                    if (runCatching { JSONObject(text).optString("type") }.getOrNull() == "renew") renewed.trySend(Unit)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // The server closing a message-mode stream completes it.
                    if (upload.messages) upload.completed = true
                    done.complete(Unit)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Both deferreds fail together, so whichever await is pending throws a
                    // TRANSPORT failure that carries the HTTP code, if there is one.
                    val failure = SpeechStreamFailure(SpeechFault.TRANSPORT, response?.code)
                    ready.completeExceptionally(failure)
                    done.completeExceptionally(failure)
                }
            }
            try {
                // The ready timeout counts from the moment the utterance was queued.
                val remaining = readyTimeoutMs - (System.nanoTime() - upload.createdNanos) / 1_000_000
                // The wait for the previous sender, the identity lookup, the socket opening and
                // ready all share this budget. For example, with 8000 ms and 3000 ms already spent
                // in the queue, 5000 ms remain. A budget at or below 0 returns null at once, which
                // raises READY_TIMEOUT.
                val socket = withTimeoutOrNull(remaining.coerceAtLeast(0L)) {
                    preceding?.join()
                    val identity = session.callIdentity()
                    if (!identityMatches(identity, target)) throw AuthFailure(AuthProblem.SESSION)
                    // A failed check throws IllegalStateException, which is handled below as a
                    // TRANSPORT fault. It is reported only if the capture is still current.
                    check(allowed(target, version) && captureEpoch == captureVersion && microphone)
                    authenticatedAccess = identity.access
                    val created = socketFactory(identity.access, target.caption.call, upload.id, listener)
                    opened = created
                    // Published so that stopCapture can cancel the socket while it connects or
                    // sends.
                    activeSocket.set(created)
                    ready.await()
                    // Queued audio may be read only once the socket is ready.
                    check(upload.pcm.startSending())
                    created
                } ?: throw SpeechStreamFailure(SpeechFault.READY_TIMEOUT)
                phase.set(SpeechStage.AUDIO)
                if (upload.messages) {
                    // Runs only in message mode. On each renew signal it fetches the identity and
                    // sends an access control only when the token has changed. The loop ends when
                    // renewed is closed in finally, when done completes, or when the context
                    // becomes stale.
                    maintenance = scope.launch {
                        while (renewed.receiveCatching().isSuccess) {
                            if (done.isCompleted || !allowed(target, version) || captureEpoch != captureVersion) break
                            val identity = session.callIdentity()
                            if (!identityMatches(identity, target) || identity.access == authenticatedAccess) continue
                            authenticatedAccess = identity.access
                            sendControl(upload, socket, JSONObject().put("type", "access").put("access", identity.access).toString())
                        }
                    }
                }
                var sentBytes = 0L
                var reportedBytes = 0L
                frames@ while (!upload.completed) {
                    // A null from nextFrame ends sending.
                    val frame = upload.pcm.nextFrame() ?: break
                    // Boundary frames are allowed only in message mode; any other mode fails the
                    // check. A continuation is sent as continue and any other boundary as
                    // boundary, and a refused send ends the loop.
                    if (frame is SpeechPcmFrame.Boundary) {
                        check(upload.messages)
                        if (!sendControl(upload, socket, if (frame.continuation) "{\"type\":\"continue\"}" else "{\"type\":\"boundary\"}")) break
                        continue
                    }
                    val bytes = (frame as SpeechPcmFrame.Audio).bytes
                    try {
                        check(allowed(target, version) && captureEpoch == captureVersion && microphone)
                        // Splits the frame into chunks of at most 9600 bytes; for example, 20000
                        // bytes are sent as 9600, 9600 and 800.
                        for (offset in 0 until bytes.size step 9600) {
                            val count = minOf(9600, bytes.size - offset)
                            // Audio left over once the stream is completed is counted as the dropped tail.
                            if (upload.completed) {
                                completionTailBytes += bytes.size - offset
                                break@frames
                            }
                            val accepted = withTimeoutOrNull(2000L) {
                                // Backpressure: waits in 20 ms steps until the socket's outgoing
                                // queue plus this chunk fit within rate * 2 bytes, which is 32000
                                // at 16000 Hz. Two seconds without room raises BUFFER_FULL.
                                while (socket.queueSize() + count > rate * 2L && !upload.completed) {
                                    check(allowed(target, version) && captureEpoch == captureVersion)
                                    delay(20)
                                }
                                true
                            }
                            if (accepted != true) throw SpeechStreamFailure(SpeechFault.BUFFER_FULL)
                            if (upload.completed) {
                                completionTailBytes += bytes.size - offset
                                break@frames
                            }
                            check(allowed(target, version) && captureEpoch == captureVersion && microphone)
                            // send returns false once the socket is closing. If the stream
                            // completed meanwhile, the rest counts as tail; otherwise check(sent)
                            // throws.
                            val sent = socket.send(bytes.toByteString(offset, count))
                            if (!sent && upload.completed) {
                                completionTailBytes += bytes.size - offset
                                break@frames
                            }
                            check(sent)
                        }
                        sentBytes += bytes.size
                        // Reports progress on the first frame and then each time another rate * 2
                        // bytes have been sent.
                        if (reportedBytes == 0L || sentBytes - reportedBytes >= rate * 2L) {
                            reportedBytes = sentBytes
                            diagnostics.record(SpeechStage.AUDIO, segment = upload.id, queuedBytes = upload.pcm.queuedBytes, pcmBytes = sentBytes)
                        }
                    } finally {
                        // Each frame buffer is zeroed after use, even when sending throws.
                        bytes.fill(0)
                    }
                }
                // finish is sent only if the server has not already completed the stream. Either
                // way, the sender then waits up to finalTimeoutMs for the listener to complete
                // done.
                if (!upload.completed) {
                    phase.set(SpeechStage.FINISH)
                    diagnostics.record(SpeechStage.FINISH, segment = upload.id, queuedBytes = upload.pcm.queuedBytes)
                    sendControl(upload, socket, "{\"type\":\"finish\"}")
                }
                val finished = withTimeoutOrNull(finalTimeoutMs) { done.await(); true }
                if (finished != true) throw SpeechStreamFailure(SpeechFault.FINAL_TIMEOUT)
                diagnostics.record(SpeechStage.COMPLETE, segment = upload.id)
                socket.close(1000, null)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Failures after a stop or mute are not reported, because teardown itself cancels
                // the socket.
                if (captureEpoch == captureVersion && microphone) {
                    val streamFailure = failure as? SpeechStreamFailure
                    // AuthFailure problems other than NETWORK, and HTTP 401 or 403, are passed to
                    // fail as permanent.
                    val permanent = (failure is AuthFailure && failure.problem != AuthProblem.NETWORK) ||
                        (failure is AuthStatus && failure.status in listOf(401, 403))
                    fail(target, version, streamFailure?.fault ?: SpeechFault.TRANSPORT, captureVersion, phase.get(), streamFailure?.code, upload.id, permanent)
                }
            } finally {
                maintenance?.cancel()
                renewed.close()
                // Audio counts as dropped tail only for a completed stream: the bytes still queued
                // plus the bytes counted during sending.
                val tail = if (upload.completed) upload.pcm.queuedBytes + completionTailBytes else 0L
                if (tail > 0L) {
                    metrics.mark("pcm_dropped", upload.id)
                    diagnostics.record(SpeechStage.COMPLETED_TAIL, segment = upload.id, queuedBytes = tail)
                }
                // compareAndSet clears activeSocket only if it still refers to this socket.
                opened?.let { activeSocket.compareAndSet(it, null); it.cancel() }
                upload.clear()
                synchronized(this@SonioxCallSpeech) {
                    uploads.remove(coroutineContext[Job])
                    // The decrement applies only within the capture epoch that counted this
                    // upload.
                    if (captureEpoch == captureVersion) deferredStreams = maxOf(0, deferredStreams - 1)
                }
            }
        }.also { uploads += it; it.start() }
    }

    /**
     * Sends nothing once the stream is completed. A refused send is accepted only if completion
     * happened meanwhile; otherwise check throws.
     */
    private fun sendControl(upload: Upload, socket: WebSocket, value: String): Boolean {
        if (upload.completed) return false
        val sent = socket.send(value)
        check(sent || upload.completed)
        return sent
    }

    private fun startupLoss(target: SpeechBinding, version: Int, captureVersion: Int, current: Upload) {
        // Metrics and diagnostics are recorded once per upload, but the status text is set on
        // every trim.
        synchronized(this) {
            if (!allowed(target, version) || captureEpoch != captureVersion || !microphone) return
            if (!current.lossReported) {
                current.lossReported = true
                metrics.mark("pcm_dropped", current.id)
                diagnostics.record(SpeechStage.STARTUP_TRIMMED, segment = current.id, queuedBytes = current.pcm.queuedBytes, pcmBytes = current.pcm.droppedBytes)
            }
            mutable.value = "Zbog sporog povezivanja dio početka govora nije transkribiran. Transkripcija se nastavlja."
        }
    }

    fun caption(final: Boolean, id: String) = metrics.mark(if (final) "stt_final" else "stt_partial", id)

    /**
     * Acts only on the first failure of the current context and capture, because later calls find
     * paused already set. It overwrites permanentFailure with the argument, stops capture, and
     * then chooses admission recovery or, with the microphone on and a configuration present,
     * backoff recovery. Left at its default, captureVersion equals the current epoch, so that
     * check always passes.
     */
    internal fun fail(
        target: SpeechBinding,
        version: Int,
        fault: SpeechFault,
        captureVersion: Int = captureEpoch,
        stage: SpeechStage = SpeechStage.CAPTURE,
        code: Int? = null,
        segment: String? = null,
        permanent: Boolean = false,
        admissionRetry: Boolean = false,
        retryAfterMs: Long = 0
    ) {
        synchronized(this) {
            if (!allowed(target, version) || captureEpoch != captureVersion || paused) return
            diagnostics.record(stage, fault, code, segment, queuedBytes = stream?.pcm?.queuedBytes ?: 0L, pendingStreams = deferredStreams)
            paused = true
            permanentFailure = permanent
            metrics.mark("speech_failed")
            stopCapture(SpeechStop.FAILURE)
            mutable.value = "Transkripcija je privremeno zaustavljena; glasovni poziv nastavlja raditi"
            if (!permanent && admissionRetry) scheduleAdmissionRecovery(target, version, retryAfterMs)
            else if (!permanent && microphone && config != null) scheduleRecovery(target, version, 0)
        }
    }

    @Synchronized
    private fun scheduleAdmissionRecovery(target: SpeechBinding, version: Int, retryAfterMs: Long = 0) {
        if (!allowed(target, version) || permanentFailure || recoveryJob != null) return
        if (!waitingForAdmission) { admissionRecovery.reset(); waitingForAdmission = true }
        setupNotBeforeNanos = maxOf(setupNotBeforeNanos, System.nanoTime() + retryAfterMs * 1_000_000)
        // Rounds the remaining hold-off up to whole milliseconds.
        var minimumWait = maxOf(retryAfterMs, ((setupNotBeforeNanos - System.nanoTime() + 999_999) / 1_000_000).coerceAtLeast(0))
        // Assigned before it starts, so the checks in the body that compare recoveryJob with the
        // coroutine's own Job find a match.
        recoveryJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Keeps retrying while the microphone is on, or until a first configuration
                // arrives. A null delay from admissionRecovery means the retries are exhausted.
                while (allowed(target, version) && !permanentFailure && (microphone || config == null)) {
                    val delayMs = admissionRecovery.next(minimumWait)
                    if (delayMs == null) {
                        diagnostics.record(SpeechStage.RECOVERY, SpeechFault.EXHAUSTED)
                        return@launch
                    }
                    diagnostics.record(SpeechStage.RECOVERY)
                    delay(delayMs)
                    try {
                        if (!allowed(target, version) || permanentFailure || (!microphone && config != null)) return@launch
                        val identity = session.callIdentity()
                        if (!identityMatches(identity, target)) throw AuthFailure(AuthProblem.SESSION)
                        val response = http.send("GET", "/auth/v1/calls/${target.caption.call}/speech/config", null, identity.access)
                        val parsed = parseConfiguration(response as JSONObject)
                        if (!session.matchesContext(target.caption.user, target.caption.session)) throw AuthFailure(AuthProblem.SESSION)
                        synchronized(this@SonioxCallSpeech) {
                            // A result is applied only if this job is still the recovery job. An
                            // unconfigured context goes through configured(); otherwise capture
                            // resumes if the microphone is on.
                            if (allowed(target, version) && recoveryJob == coroutineContext[Job]) {
                                recoveryJob = null
                                waitingForAdmission = false
                                admissionRecovery.reset()
                                setupNotBeforeNanos = 0
                                if (config == null) configured(target, version, parsed)
                                else if (microphone) {
                                    paused = false
                                    updateCapture()
                                    mutable.value = "Govor i čitanje poruka su spremni"
                                }
                            }
                        }
                        return@launch
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        val failure = speechSetupFailure(error)
                        diagnostics.record(SpeechStage.RECOVERY, failure.fault, failure.code)
                        if (!failure.retryable) {
                            synchronized(this@SonioxCallSpeech) { if (allowed(target, version)) permanentFailure = true }
                            return@launch
                        }
                        // A retryable failure sets the next minimum wait and moves the hold-off
                        // deadline.
                        minimumWait = failure.retryAfterMs
                        synchronized(this@SonioxCallSpeech) {
                            setupNotBeforeNanos = System.nanoTime() + minimumWait * 1_000_000
                        }
                    }
                }
            } finally {
                // The field is cleared only while it still refers to this job.
                synchronized(this@SonioxCallSpeech) { if (recoveryJob == coroutineContext[Job]) recoveryJob = null }
            }
        }
        recoveryJob!!.start()
    }

    @Synchronized
    private fun scheduleRecovery(target: SpeechBinding, version: Int, retryAfterMs: Long = 0) {
        if (waitingForAdmission) { scheduleAdmissionRecovery(target, version, retryAfterMs); return }
        if (!allowed(target, version) || recoveryJob != null || permanentFailure) return
        if (config == null && setup?.isActive == true) return
        // Only an unconfigured context honours the setup hold-off. A minimum above 60000 ms, or a
        // null from recovery.next(), ends recovery with EXHAUSTED.
        val minimumWait = if (config == null) maxOf(retryAfterMs, ((setupNotBeforeNanos - System.nanoTime() + 999_999) / 1_000_000).coerceAtLeast(0)) else retryAfterMs
        if (minimumWait > 60_000) {
            diagnostics.record(SpeechStage.RECOVERY, SpeechFault.EXHAUSTED)
            return
        }
        val delayMs = recovery.next()
        if (delayMs == null) {
            diagnostics.record(SpeechStage.RECOVERY, SpeechFault.EXHAUSTED)
            return
        }
        diagnostics.record(SpeechStage.RECOVERY)
        recoveryJob = scope.launch {
            try {
                // Waits the larger of the backoff delay and the minimum wait. Then it either runs
                // setup again or resumes capture.
                delay(maxOf(delayMs, minimumWait))
                synchronized(this@SonioxCallSpeech) {
                    if (recoveryJob != coroutineContext[Job]) return@launch
                    recoveryJob = null
                    if (!allowed(target, version) || permanentFailure) return@launch
                    if (config == null) startSetup(target, version)
                    else if (microphone) {
                        paused = false
                        updateCapture()
                        mutable.value = "Govor i čitanje poruka su spremni"
                    }
                }
            } finally {
                synchronized(this@SonioxCallSpeech) { if (recoveryJob == coroutineContext[Job]) recoveryJob = null }
            }
        }
    }

    /**
     * Reads the queue for as long as the binding lasts. Messages that arrive while stale or not
     * hearing are taken off the queue and skipped. playbackEpoch is captured per message, and a
     * failure sets the status only if that message could still play.
     */
    private fun startPlayback(target: SpeechBinding, version: Int) {
        playback = scope.launch {
            for (message in queue) {
                if (!allowed(target, version) || !hearing) continue
                val audioVersion = playbackEpoch
                try {
                    val identity = session.callIdentity()
                    playSpeech(identity, message, target, version, audioVersion)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (canPlay(target, version, audioVersion)) {
                        mutable.value = "Čitanje poruke nije dostupno; tekst i glasovni poziv nastavljaju raditi"
                    }
                }
            }
        }
    }

    private fun playSpeech(
        identity: AccountCallIdentity,
        message: SpokenMessage,
        target: SpeechBinding,
        version: Int,
        audioVersion: Long
    ) {
        // Throws if the identity belongs to another account or session, which startPlayback
        // catches as a playback failure.
        check(identityMatches(identity, target))
        if (!canPlay(target, version, audioVersion)) return
        val request = http.speechAudio(identity.access, target.caption.call, message.author, message.id)
        activeAudio.set(request)
        try {
            // Checked again after activeAudio is published. If context cancelled playback between
            // the first check and the set, it could not see this request.
            check(canPlay(target, version, audioVersion))
            request.execute().use { response ->
                check(response.code == 200 && response.header("Content-Type")?.startsWith("application/vnd.hxtalk.pcm-v1") == true)
                check(response.header("X-HX-Sample-Rate") == "24000")
                val speaker = output(message.id)
                activeOutput.set(speaker)
                try {
                    consumeSpeechAudio(
                        response.body!!.byteStream(),
                        speaker,
                        { canPlay(target, version, audioVersion) },
                        metrics,
                        trace = message.id
                    )
                } finally {
                    // The speaker is always closed, and activeOutput is cleared only if it still
                    // refers to this speaker.
                    activeOutput.compareAndSet(speaker, null)
                    speaker.close()
                }
            }
        } finally {
            activeAudio.compareAndSet(request, null)
            // The request is cancelled after use whether playback succeeded or failed.
            request.cancel()
        }
    }

    // Playback continues only for the same call context and the same hearing session.
    internal fun canPlay(target: SpeechBinding, version: Int, audioVersion: Long) =
        allowed(target, version) && hearing && audioVersion == playbackEpoch

    fun sent() = metrics.mark("typed_send")

    fun requested(id: String) = metrics.mark("typed_request", id)

    @Synchronized
    fun roster(call: AccountCall) {
        val current = binding ?: return
        if (call.id != current.caption.call || !call.mayJoin(current.caption.user)) return
        binding = current.copy(members = call.participants.filter { it.status == "joined" }.map { it.account }.toSet())
    }

    @Synchronized
    fun received(json: JSONObject) {
        val current = binding ?: return
        val message = inbox.accept(json, current, hearing) ?: return
        metrics.mark("typed_received", message.id)
        if (!queue.trySend(message).isSuccess) mutable.value = "Red čitanja je pun; poruka ostaje prikazana"
    }

    /**
     * Not synchronized itself and called from context under the monitor. It discards pending
     * messages by cancelling the channel, and replaces the channel because a cancelled one cannot
     * be reused. The next configured() call starts a loop on the new channel.
     */
    private fun stopPlayback() {
        activeAudio.getAndSet(null)?.cancel()
        activeOutput.getAndSet(null)?.stop()
        playback?.cancel()
        playback = null
        queue.cancel()
        queue = Channel(8)
    }

    @Synchronized
    fun context(
        value: SpeechBinding?,
        mic: Boolean,
        hear: Boolean,
        stop: SpeechStop = SpeechStop.CALL_ENDED,
        audioAvailable: Boolean = true
    ) {
        val effectiveMicrophone = mic && audioAvailable && !microphone
        if (hearing && (!hear || !audioAvailable)) playbackEpoch++
        hearing = hear && audioAvailable
        microphone = mic && audioAvailable
        // After this assignment, only a change of caption, or null, reaches the teardown branch.
        if (value != null && binding?.caption == value.caption) binding = value
        if (value != binding) {
            recoveryJob?.cancel()
            recoveryJob = null
            epoch++
            stopCapture(if (value == null) stop else SpeechStop.CONTEXT_CHANGED)
            stopPlayback()
            setup?.cancel()
            authorizationWatch?.cancel()
            binding = value
            config = null
            messageModeState.value = false
            activity.clear()
            // currentCall survives a null binding. Rebinding the same call keeps the paused,
            // permanent-failure and backoff state, while a different call id resets them along
            // with the sequence and the inbox.
            if (value != null && value.caption.call != currentCall) {
                currentCall = value.caption.call
                paused = false
                permanentFailure = false
                setupNotBeforeNanos = 0
                recovery.reset()
                admissionRecovery.reset(); waitingForAdmission = false
                sequence.set(0)
                inbox.bind(value.caption.call)
            }
            if (value == null) {
                mutable.value = "Govor i čitanje poruka dostupni su tijekom poziva"
                return
            }
            // After a permanent failure nothing starts. A paused context waits for recovery, and
            // anything else starts setup with the new epoch.
            if (permanentFailure) Unit
            else if (paused) scheduleRecovery(value, epoch, 0)
            else startSetup(value, epoch)
        } else {
            // Turning the microphone off in a configured context ends any pending recovery.
            // updateCapture then stops capture with MUTED.
            if (!microphone && config != null) {
                recoveryJob?.cancel()
                recoveryJob = null
            }
            // Turning the microphone on while paused schedules a recovery, unless one is already
            // running.
            if (effectiveMicrophone && paused && !permanentFailure && recoveryJob == null && value != null) {
                scheduleRecovery(value, epoch, 0)
            }
            updateCapture()
        }
        if (!hearing) {
            activeAudio.getAndSet(null)?.cancel()
            activeOutput.getAndSet(null)?.stop()
            // Drains queued messages without playing them.
            while (queue.tryReceive().isSuccess) Unit
        }
    }

    @Synchronized
    fun close() {
        context(null, mic = false, hear = false)
        inbox.clear()
        scope.cancel()
    }

}
