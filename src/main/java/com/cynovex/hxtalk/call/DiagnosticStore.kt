/*
 * Keeps two separate diagnostic records for calls, each guarded by its own lock. The connection
 * side, under connectionLock, is reset by connectionStarting and then collects timed phase events
 * into a trace flow of at most 32 events. It also mirrors a limited number of those events to the
 * platform log and holds the latest failure. The recording side, under lock, follows arm, begin,
 * repeated append, finish and export, buffering JSON entries within count and size limits and
 * publishing its counters through state. A signalling snapshot is pushed to one registered sink
 * only when it changes.
 */
package com.cynovex.hxtalk.call

import android.util.Log
import java.time.Instant
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Suppress("TooManyFunctions")
internal object DiagnosticStore {
    private const val ENTRY_LIMIT_BYTES = 512_000
    private const val ENTRY_LIMIT_COUNT = 600
    private const val SINGLE_ENTRY_LIMIT_BYTES = 65_536
    private const val SETUP_LOG_LIMIT = 60
    /**
     * Once 60 setup lines have been logged in an attempt, 4 more are allowed, and only for the
     * terminal or ready phases.
     */
    private const val TERMINAL_SETUP_LOG_ALLOWANCE = 4
    private val connectionLock = Any()
    private val mutableConnectionTrace =
        MutableStateFlow<List<ConnectionTraceEvent>>(emptyList())
    private var connectionAttempt = 0L

    val connectionTrace: StateFlow<List<ConnectionTraceEvent>> =
        mutableConnectionTrace.asStateFlow()
    /**
     * Base for each event's elapsed milliseconds, reset by connectionStarting.
     */
    private var connectionStartedNanos = System.nanoTime()
    /**
     * Counts the setup lines actually logged since the last connectionStarting.
     */
    private var setupLogs = 0
    private val mutableConnectionFailure =
        MutableStateFlow<ConnectionFailureDiagnostic?>(null)

    val connectionFailure: StateFlow<ConnectionFailureDiagnostic?> =
        mutableConnectionFailure.asStateFlow()
    internal fun setupAttempt(): Long = synchronized(connectionLock) {
        connectionAttempt
    }
    internal fun connectionStarting() {
        synchronized(connectionLock) {
            // The failure and trace are cleared first, so the new attempt's trace holds
            // SIGNAL_START as its first event.
            mutableConnectionFailure.value = null
            mutableConnectionTrace.value = emptyList()
            connectionStartedNanos = System.nanoTime()
            // Capped at the largest integer a double represents exactly.
            connectionAttempt = (connectionAttempt + 1L).coerceAtMost(9_007_199_254_740_991L)
            setupLogs = 0
            // Runs while connectionLock is already held; JVM monitors are reentrant, so the nested
            // synchronized block does not block.
            connectionProgress(phase = "SIGNAL_START")
        }
    }
    internal fun connectionProgress(
        phase: String,
        room: String? = null,
        reason: String? = null,
        failure: ConnectionFailureDiagnostic? = null
    ) = synchronized(connectionLock) {
        // Elapsed time is measured from the last connectionStarting. A null result from
        // connectionTraceEvent skips both the trace and the log.
        val event = connectionTraceEvent(
            phase,
            room,
            reason,
            (System.nanoTime() - connectionStartedNanos) / 1_000_000L
        ) ?: return@synchronized
        // Keeps only the 32 newest events; for example, a 33rd event pushes out the first.
        mutableConnectionTrace.value = (mutableConnectionTrace.value + event).takeLast(32)
        // && binds tighter than ||. Below 60 logged lines, any phase passes; from 60 to 63, only
        // FAILED, SDK_DISCONNECTED or MEDIA_READY pass; at 64, nothing is logged.
        if (setupLogs < SETUP_LOG_LIMIT || setupLogs < SETUP_LOG_LIMIT + TERMINAL_SETUP_LOG_ALLOWANCE &&
            phase in setOf("FAILED", "SDK_DISCONNECTED", "MEDIA_READY")
        ) {
            mediaSetupLog(
                event,
                connectionAttempt,
                failure
            )?.let {
                // Counted only when mediaSetupLog yields a line. runCatching keeps a logging
                // exception from reaching the caller.
                setupLogs++
                runCatching { Log.d("HxMediaSetup", it) }
            }
        }
    }

    /**
     * Publishes the failure before recording the FAILED phase, which may use one of the terminal
     * log allowances.
     */
    internal fun connectionFailed(code: CallError, cause: Throwable?) {
        val failure = connectionFailureDiagnostic(code, cause)
        mutableConnectionFailure.value = failure
        connectionProgress("FAILED", failure = failure)
    }

    private val lock = Any()

    /**
     * Encoded JSON entries in arrival order, oldest first; size holds the sum of their string
     * lengths.
     */
    private val entries = ArrayDeque<String>()
    private var size = 0

    private val mutable = MutableStateFlow(DiagnosticUiState())
    private val signalling = AtomicReference<Map<String, Any?>>(emptyMap())
    private val eventSink = AtomicReference<((Map<String, Any?>) -> Unit)?>(null)

    val state: StateFlow<DiagnosticUiState> = mutable.asStateFlow()

    private var label = "unknown"
    /**
     * Timestamp of the latest bad-audio mark, kept until consumeMarker takes it.
     */
    private val marker = AtomicReference<String?>(null)

    /**
     * Ignored during a recording. Otherwise it discards earlier entries and any mark, and replaces
     * the whole UI state, so all counters return to zero. Any user other than the two accepted
     * values is labelled "unknown".
     */
    fun arm(user: String) {
        synchronized(lock) {
            if (mutable.value.recording) return
            entries.clear()
            size = 0
            marker.set(null)
            label = user.takeIf { it == "motorola" || it == "samsung" } ?: "unknown"
            mutable.value = DiagnosticUiState(armed = true)
        }
    }

    /**
     * Has no effect while recording, leaving that state to begin and finish.
     */
    fun disarm() {
        synchronized(lock) {
            if (!mutable.value.recording) mutable.value = mutable.value.copy(armed = false)
        }
    }

    /**
     * A status outside the listed values becomes null. The sink is called only when the new map
     * differs from the previous one, with "type" set to "signalling"; for example, repeating the
     * same status and online value sends nothing.
     */
    fun signal(status: String?, online: Boolean) {
        val value = mapOf(
            "status" to status?.takeIf {
                it in setOf(
                    "ringing",
                    "accepted",
                    "active",
                    "ended",
                    "cancelled",
                    "rejected",
                    "timeout",
                    "failed"
                )
            },
            "online" to online
        )
        if (signalling.getAndSet(value) != value) {
            eventSink.get()?.invoke(value + mapOf("type" to "signalling"))
        }
    }

    internal fun events(sink: (Map<String, Any?>) -> Unit) {
        eventSink.set(sink)
    }

    internal fun signallingSnapshot(): Map<String, Any?> = signalling.get()

    fun markBadAudio() {
        // Ignored unless a recording is running; a newer mark overwrites one that was not
        // consumed.
        if (mutable.value.recording) marker.set(Instant.now().toString())
    }

    internal fun consumeMarker(): String? = marker.getAndSet(null)

    /**
     * Succeeds only from the armed, not-recording state and moves to recording, so a second call
     * returns false.
     */
    internal fun begin(): Boolean = synchronized(lock) {
        if (!mutable.value.armed || mutable.value.recording) return false
        mutable.value = mutable.value.copy(armed = false, recording = true)
        true
    }

    internal fun append(value: Map<String, Any?>) {
        val encoded = DiagnosticJson.encode(value)
        synchronized(lock) {
            var dropped = mutable.value.dropped
            // An entry longer than 65,536 characters is only counted as dropped and is never
            // stored.
            if (encoded.length > SINGLE_ENTRY_LIMIT_BYTES) {
                mutable.value = mutable.value.copy(dropped = dropped + 1)
                return
            }
            // Evicts the oldest entries until the new one fits within 512,000 characters and fewer
            // than 600 entries remain. For example, at 600 entries one is removed and dropped
            // rises by one.
            while (entries.isNotEmpty() && (size + encoded.length > ENTRY_LIMIT_BYTES || entries.size >= ENTRY_LIMIT_COUNT)) {
                size -= entries.removeFirst().length
                dropped++
            }
            entries.addLast(encoded)
            size += encoded.length
            // The sample count rises only for entries whose "type" is "sample".
            mutable.value = mutable.value.copy(
                entries = entries.size,
                dropped = dropped,
                samples = mutable.value.samples + if (value["type"] == "sample") 1 else 0
            )
        }
    }

    internal fun finish() {
        synchronized(lock) {
            // Clearing the sink stops signalling events, while the stored entries remain for
            // export.
            eventSink.set(null)
            mutable.value = mutable.value.copy(recording = false)
        }
    }

    fun export(): ByteArray = synchronized(lock) {
        // Throws IllegalStateException while recording or when nothing was stored. The entries are
        // already JSON text, so they are joined directly into the array; the label is encoded as a
        // JSON string.
        check(!mutable.value.recording)
        val current = entries
        check(current.isNotEmpty())
        val root =
            """{"schema":1,"device_role":${DiagnosticJson.encode(label)},""" +
                """"dropped_entries":${mutable.value.dropped},"entries":[""" +
                current.joinToString(",") + "]}"
        root.toByteArray()
    }
}
