/*
 * Keeps a bounded in-memory history of speech transport events and mirrors each one to logcat and,
 * while recording is on, to DiagnosticStore. record stamps each row with the injected clock,
 * hashes the segment id, clamps the counters, and drops the oldest row once 256 are held. snapshot
 * copies the history under the same lock, so readers never see a half-updated deque.
 */
package com.cynovex.hxtalk.speech

import android.os.SystemClock
import android.util.Log
import com.cynovex.hxtalk.call.DiagnosticStore
import java.security.MessageDigest
import java.util.UUID

internal class SpeechDiagnostics(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
  private val entries = ArrayDeque<SpeechTrace>()

  @Synchronized fun record(stage: SpeechStage, fault: SpeechFault = SpeechFault.NONE, code: Int? = null, segment: String? = null, queuedBytes: Long = 0, pendingStreams: Int = 0, pcmBytes: Long = 0, stop: SpeechStop? = null) {
    // Only a short SHA-256 prefix of the segment id is kept, never the id itself.
    val trace = segment?.let { require(UUID.fromString(it).toString() == it); MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8)).take(6).joinToString("") { byte -> "%02x".format(byte) } }
    // Negative byte counts become 0 and pending streams are clamped to 0..2, so a pendingStreams
    // of 5 is stored as 2.
    val row = SpeechTrace(now(), stage, fault, code, trace, queuedBytes.coerceAtLeast(0), pendingStreams.coerceIn(0, 2), pcmBytes.coerceAtLeast(0), stop)
    if (entries.size == 256) entries.removeFirst()
    entries.addLast(row)
    // Logging is wrapped so that a failing Log call cannot stop the DiagnosticStore append below.
    runCatching { Log.d("HxSpeech", "stage=${row.stage} fault=${row.fault} stop=${row.stop} code=${row.code} segment=${row.segmentHash} elapsed=${row.elapsedMs} bytes=${row.queuedBytes} pending=${row.pendingStreams} pcm_bytes=${row.pcmBytes}") }
    if (DiagnosticStore.state.value.recording) DiagnosticStore.append(mapOf("type" to "soniox_stt_transport", "stage" to row.stage.name, "fault" to row.fault.name, "code" to row.code, "trace_hash" to trace, "elapsed_realtime_ms" to row.elapsedMs, "queued_bytes" to row.queuedBytes, "pending_streams" to row.pendingStreams, "pcm_bytes" to row.pcmBytes, "stop" to row.stop?.name))
  }

  @Synchronized fun snapshot(): List<SpeechTrace> = entries.toList()
}
