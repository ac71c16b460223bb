package com.cynovex.hxtalk.call

import java.security.MessageDigest
import java.time.Instant

private val TRACE_NAME = Regex("[A-Z][A-Z0-9_]{0,47}")

/**
 * Null for a phase that is not an upper-case name, so no free text reaches the trace. The room is
 * kept only as a tag (the first 8 hex digits of its SHA-256), and a reason only when it is an
 * upper-case name too.
 */
internal fun connectionTraceEvent(
    phase: String,
    room: String?,
    reason: String?,
    elapsedMs: Long,
): ConnectionTraceEvent? {
    if (!TRACE_NAME.matches(phase)) return null
    val tag = room?.takeIf { it.isNotEmpty() }?.let {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).take(4)
            .joinToString("") { byte -> "%02x".format(byte) }
    }
    return ConnectionTraceEvent(
        phase = phase,
        utc = Instant.now().toString(),
        elapsedMs = elapsedMs.coerceAtLeast(0L),
        roomTag = tag,
        reason = reason?.takeIf { TRACE_NAME.matches(it) },
    )
}

/**
 * One log line of a setup event; null before any connection attempt has started.
 */
internal fun mediaSetupLog(
    event: ConnectionTraceEvent,
    attempt: Long,
    failure: ConnectionFailureDiagnostic?,
): String? {
    if (attempt <= 0L) return null
    return buildString {
        append("attempt=$attempt phase=${event.phase} elapsed_ms=${event.elapsedMs} utc=${event.utc}")
        append(" room_tag=${event.roomTag ?: "none"} reason=${event.reason ?: "none"}")
        if (failure != null) {
            append(" code=${failure.code.name} category=${failure.category}")
            append(" types=${failure.types.joinToString(",").ifEmpty { "none" }}")
        }
    }
}
