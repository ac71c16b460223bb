/*
 * Records timestamped speech latency events from a fixed set of names and keeps the latest 256 for
 * snapshot. Each event is also forwarded to an optional observer and, while recording, to
 * DiagnosticStore. observe can be called at any time, and the volatile field lets mark see the
 * newest callback.
 */
package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.call.DiagnosticStore
import java.security.MessageDigest
import java.util.UUID

internal class SpeechMetrics(private val now: () -> Long) {
  @Volatile private var observer: ((String, String?, Long) -> Unit)? = null
  private val rows = ArrayDeque<Pair<String, Long>>()
  fun observe(value: (String, String?, Long) -> Unit) { observer = value }
  @Synchronized fun mark(event: String, trace: String? = null) {
    require(event in setOf("speech_start", "stt_partial", "stt_final", "typed_send", "typed_request", "typed_received", "tts_first_audio", "playback_requested", "playback_start", "speech_failed", "pcm_dropped"))
    // Only a short SHA-256 prefix of the trace id is passed on, never the id itself.
    val digest = trace?.let { require(UUID.fromString(it).toString() == it); MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8)).take(6).joinToString("") { byte -> "%02x".format(byte) } }
    val elapsed = now()
    if (rows.size == 256) rows.removeFirst()
    rows.addLast(event to elapsed)
    // Observer failures are swallowed, so the row stays recorded and the store still gets its
    // entry.
    runCatching { observer?.invoke(event, digest, elapsed) }
    if (DiagnosticStore.state.value.recording) DiagnosticStore.append(mapOf("type" to "soniox_timing", "event" to event, "elapsed_realtime_ms" to elapsed, "trace_hash" to digest))
  }
  @Synchronized fun snapshot(): List<Pair<String, Long>> = rows.toList()
}
