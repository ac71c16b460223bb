/*
 * Samples WebRTC stats from the LiveKit room's subscriber and publisher peer connections and
 * writes one debug line per connection per sample under the HxIceSetup tag. SetupProbeSchedule is
 * given the scope, the call state flow, the elapsed-time clock and sample as its callback. Each
 * line carries the attempt id, the time since construction, wall-clock time, a room tag and the
 * key/value pairs from setupIceMetadata. close stops the schedule and then cancels the scope,
 * which also ends any stats wait still running.
 */
package com.cynovex.hxtalk.call

import android.os.SystemClock
import android.util.Log
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

/** Periodically logs redacted ICE stats of both peer connections while a call is being set up. */
class SetupIceDiagnostics(
    private val room: Room,
    private val state: StateFlow<CallState>,
    private val attempt: Long,
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val started = SystemClock.elapsedRealtime()
    private val schedule = SetupProbeSchedule(scope, state, SystemClock::elapsedRealtime, ::sample)

    private suspend fun stats(publisher: Boolean): RTCStatsReport? =
        withTimeoutOrNull(1_200L) {
            // After 1200 ms the wait is cancelled and null is returned, which sample logs as
            // status=unavailable.
            suspendCancellableCoroutine { continuation ->
                val callback = RTCStatsCollectorCallback { report ->
                    if (continuation.isActive) continuation.resume(report)
                }
                if (publisher) room.getPublisherRTCStats(callback)
                else room.getSubscriberRTCStats(callback)
            }
        }

    private suspend fun sample(number: Int) {
        listOf(false, true).forEach { publisher ->
            val role = if (publisher) "publisher" else "subscriber"
            try {
                val report = stats(publisher)
                // Only the first 256 entries are kept, so a 300-entry report logs 256.
                val data = report?.statsMap?.values?.take(256)
                    ?.map { DiagnosticStat(it.id, it.type, it.members) }
                val safe = data?.let { setupIceMetadata(role, it) }
                    ?: mapOf("role" to role)
                val roomTag = connectionTraceEvent("RTC_CONNECTED", room.name, null, 0L)?.roomTag ?: "none"
                val status = if (data == null) "unavailable" else "ok"
                val line =
                    "attempt=$attempt sample=$number status=$status elapsed_ms=${SystemClock.elapsedRealtime() - started} utc_ms=${System.currentTimeMillis()} room_tag=$roomTag ${safe.entries.joinToString(" ") { "${it.key}=${it.value ?: "none"}" }}"
                runCatching {
                    Log.d("HxIceSetup", line)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that close can stop a sample midway.
                throw error
            } catch (error: Exception) {
                // Any other failure still logs an unavailable line for this role, and the loop
                // moves on to the next connection.
                runCatching {
                    Log.d(
                        "HxIceSetup",
                        "attempt=$attempt sample=$number status=unavailable elapsed_ms=${SystemClock.elapsedRealtime() - started} utc_ms=${System.currentTimeMillis()} room_tag=none role=$role",
                    )
                }
            }
        }
    }

    override fun close() {
        schedule.close(); scope.cancel()
    }
}
