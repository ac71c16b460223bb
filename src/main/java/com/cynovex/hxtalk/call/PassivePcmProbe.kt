/*
 * Taps the local microphone track of a LiveKit room and reports PCM metadata while either
 * PassivePcmStore or SonioxPcmStore requests it. Both request flags are combined with whether the
 * call is connected with the microphone on, and each change restarts the collector. While
 * requested and ready, a once-per-second loop reselects the first unmuted microphone track, binds
 * a sink that feeds PassivePcmMeter and SonioxPcmStore, and publishes a status with a meter
 * snapshot. The mutable fields are shared by that collector, the sink binding and close, which
 * cancels the scope and ends the session with PassivePcmStore.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.os.SystemClock
import com.cynovex.hxtalk.speech.SonioxPcmStore
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import livekit.org.webrtc.AudioTrackSink

/** Passively taps the local microphone track, reporting PCM metadata and handing frames to the speech store. */
class PassivePcmProbe(
    context: Context,
    private val room: Room,
    private val call: StateFlow<CallState>,
) {
    /**
     * The collector runs on the main dispatcher, and SupervisorJob keeps one failed child from
     * cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val meter = PassivePcmMeter()
    private val upload: PcmSttUpload? = null
    private val binding = PassivePcmBinding(meter)
    /**
     * Set by close so that repeated calls return early.
     */
    private var closed = false
    private var track: LocalAudioTrack? = null
    /**
     * Tracks the last requested state, so meter.start runs only on an off-to-on transition.
     */
    private var wasEnabled = false
    private var attachments = 0
    /**
     * Once raised, this count is never reset, so the probe stays stopped for the rest of this
     * instance's life.
     */
    private var errors = 0
    private var attached = false
    /**
     * elapsedRealtime of the last diagnostic export, used to throttle appends to one every 5
     * seconds.
     */
    private var lastExport = 0L

    init {
        PassivePcmStore.begin(this)
        scope.launch {
            // Either request flag enables the probe. distinctUntilChanged on readiness keeps
            // unrelated CallState changes from restarting the loop, and collectLatest cancels a
            // running loop whenever a new pair arrives.
            PassivePcmStore.requested.combine(SonioxPcmStore.requested) { previous, speech -> previous || speech }.combine(
                call.map { it.status == ConnectionStatus.CONNECTED && it.microphoneEnabled }.distinctUntilChanged()
            ) { requested, ready ->
                requested to ready
            }.collectLatest { (enabled, ready) ->
                detach()
                if (!enabled) {
                    wasEnabled = false
                    publish(false, "Isključeno")
                    return@collectLatest
                }
                // After any earlier error, the probe clears its own request instead of
                // reattaching.
                if (errors > 0) {
                    PassivePcmStore.setEnabled(false)
                    publish(false, "PCM provjera zaustavljena zbog greške; glasovni poziv nije mijenjan")
                    return@collectLatest
                }
                // Meter counters carry over while requests stay on and only readiness toggles.
                if (!wasEnabled) meter.start()
                wasEnabled = true
                if (!ready) {
                    publish(true, "Čeka povezani poziv i vaš uključeni mikrofon")
                    return@collectLatest
                }
                try {
                    // The track is compared by reference each second, so republishing the
                    // microphone swaps the sink to the new track.
                    while (isActive) {
                        val next = room.localParticipant.trackPublications.values
                            .firstOrNull { it.source == Track.Source.MICROPHONE && !it.muted }
                            ?.track as? LocalAudioTrack
                        if (next != track) {
                            detach()
                            // Raised when binding.close failed inside detach; the catch below
                            // turns it into a stopped state.
                            if (errors != 0) error("Passive sink unavailable")
                            if (next != null) {
                                binding.update(object : PcmTap {
                                    private var sink: AudioTrackSink? = null
                                    override fun attach(epoch: Long) {
                                        // Each callback records frame metadata with the epoch
                                        // handed to attach and a monotonic timestamp, then passes
                                        // the raw buffer to SonioxPcmStore.
                                        val listener = AudioTrackSink { data, bits, rate, channels, frames, _ ->
                                            meter.frame(epoch, bits, rate, channels, frames, SystemClock.elapsedRealtime())
                                            try { upload?.offer(data, bits, rate, channels, frames) } catch (error: Exception) { upload?.pause() }
                                            SonioxPcmStore.offer(data, bits, rate, channels, frames)
                                        }
                                        sink = listener
                                        next.addSink(listener)
                                    }
                                    // Removes only the sink this tap added, and clearing it makes
                                    // a second detach a no-op.
                                    override fun detach() { sink?.let(next::removeSink); sink = null }
                                })
                                track = next
                                attached = true
                                attachments += 1
                            }
                        }
                        val stats = meter.snapshot()
                        val age = stats.lastFrameMs?.let { SystemClock.elapsedRealtime() - it }
                        publish(
                            true,
                            when {
                                !attached -> "Čeka lokalni mikrofonski track"
                                stats.lastFrameMs == null -> "Sink pridružen — PCM još nije potvrđen"
                                // Example: with the last frame at 3000 ms and now at 4500 ms, age
                                // is 1500, which is over 1000, so the stale message is shown.
                                age != null && age > 1000 -> "Nema novih PCM uzoraka više od 1 s"
                                else -> "PCM metapodaci dostupni (nije dokaz govora ili STT kvalitete)"
                            },
                        )
                        delay(1000)
                    }
                } catch (error: CancellationException) { throw error } catch (error: Exception) {
                    errors += 1
                    PassivePcmStore.setEnabled(false)
                    publish(false, "PCM provjera nije dostupna; poziv ostaje nepromijenjen")
                } finally {
                    detach()
                }
            }
        }
    }

    private fun detach() {
        upload?.pause()
        // A failing binding.close is counted rather than thrown, so the detach in finally cannot
        // mask the original outcome.
        meter.pause(); try { binding.close() } catch (error: Exception) { errors += 1 }; track = null; attached = false
    }

    private fun publish(enabled: Boolean, status: String) {
        val stats = meter.snapshot()
        // The age is computed the same way as in the loop, from the snapshot's lastFrameMs.
        PassivePcmStore.publish(this, PassivePcmUi(true, enabled, status, attached, stats, stats.lastFrameMs?.let { SystemClock.elapsedRealtime() - it }, attachments, errors))
        val now = SystemClock.elapsedRealtime()
        // Example: with the last export at 10000 ms, a publish at 13000 is skipped (3000 < 5000),
        // while one at 15000 appends and resets lastExport.
        if (!enabled || !DiagnosticStore.state.value.recording || now - lastExport < 5000) return
        lastExport = now
        DiagnosticStore.append(
            mapOf<String, Any?>(
                "type" to "local_pcm_metadata",
                "elapsed_realtime_ms" to now,
                "attached" to attached,
                "callbacks" to stats.callbacks,
                "frames_per_channel" to stats.frames,
                "audio_duration_us" to stats.audioMicros,
                "sample_rate" to stats.sampleRate,
                "channels" to stats.channels,
                "bits_per_sample" to stats.bits,
                "callback_gaps_over_250ms" to stats.gaps,
                "largest_gap_ms" to stats.largestGapMs,
                "invalid_metadata" to stats.invalid,
                "format_changes" to stats.formatChanges,
                "skipped_busy" to stats.skippedBusy,
                "attachments" to attachments,
                "probe_errors" to errors,
            ),
        )
    }

    /**
     * The scope is cancelled before detach so the collector cannot attach a new sink afterwards.
     * The session then ends with the final meter snapshot.
     */
    fun close() {
        if (closed) return
        closed = true
        scope.cancel()
        detach()
        upload?.close()
        PassivePcmStore.end(this, meter.snapshot())
    }
}
