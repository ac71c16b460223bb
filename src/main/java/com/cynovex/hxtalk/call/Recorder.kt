/*
 * Records a diagnostics session for a LiveKit call by feeding one bounded channel from several
 * producers and writing its contents to DiagnosticStore from a single writer coroutine. The writer
 * stamps each message with UTC time and milliseconds since construction. The producers are a
 * five-second polling loop, the focus, route and room-event callbacks, and DiagnosticStore.events.
 * Every producer uses trySend and checks closed, so none of them suspends. close() stops polling,
 * queues a final session_closed message and closes the channel. The writer then drains what is
 * left, calls DiagnosticStore.finish and cancels the scope.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal class Recorder(private val context: Context, val room: Room, private val callState: StateFlow<CallState>) : CallDiagnosticSession {
    private data class TrackProbe(val fields: Map<String, Any?>, val track: Track?)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With 64 slots, trySend fails once the channel is full, so any excess message is dropped
     * rather than waited for.
     */
    private val messages = Channel<Map<String, Any?>>(64)
    private val polls: Job; private val started = SystemClock.elapsedRealtime(); private val metrics = DiagnosticMetrics(); @Volatile private var closed = false
    init {
        DiagnosticStore.events { if (!closed) messages.trySend(it) }
        // Writes queued messages to the store until the channel is closed, then finishes the session.
        scope.launch {
            try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // The metadata record is appended before the loop starts, so it always precedes the
            // queued messages. If getPackageInfo throws, the finally block still finishes the
            // store and cancels the scope, which also stops polling.
            DiagnosticStore.append(stamp(mapOf("type" to "metadata", "interval_ms" to 5000, "model" to Build.MODEL, "manufacturer" to Build.MANUFACTURER, "android_sdk" to Build.VERSION.SDK_INT, "livekit_sdk" to "2.29.0", "app_version" to packageInfo.versionName)))
            // A failed append is skipped so that one bad message does not end the session. The
            // loop exits only after the channel is closed and drained.
            for (message in messages) try { DiagnosticStore.append(stamp(message)) } catch (error: Exception) { }
            } finally { DiagnosticStore.finish(); scope.cancel() }
        }
        // Samples room, audio and network state every five seconds.
        polls = scope.launch {
            // next is when this iteration was due. For example, if it was due at 10000 and began
            // at 10040, the lateness is 40 ms. An early start is clamped to 0.
            var next = SystemClock.elapsedRealtime()
            while (isActive) {
                val began = SystemClock.elapsedRealtime()
                try {
                    val snapshotStarted = SystemClock.elapsedRealtime()
                    val state = snapshot(); val snapshotWait = SystemClock.elapsedRealtime() - snapshotStarted
                    // The publisher and subscriber stats are fetched one after the other, and each
                    // can wait up to 1500 ms. transform marks where processing starts, so
                    // processing_ms excludes those waits.
                    val publisher = stats(true); val subscriber = stats(false); val transform = SystemClock.elapsedRealtime()
                    // Missing stats give a null quality and set the matching *_stats_missing flag
                    // to true.
                    val publisherQuality = publisher?.let { metrics.reduce("publisher", it.rows()) }
                    val subscriberQuality = subscriber?.let { metrics.reduce("subscriber", it.rows()) }
                    val signalling = DiagnosticStore.signallingSnapshot()
                    val sample = state + mapOf(
                        "type" to "sample", "signalling" to signalling, "publisher" to publisherQuality,
                        "subscriber" to subscriberQuality, "publisher_stats_missing" to (publisher == null),
                        "subscriber_stats_missing" to (subscriber == null), "snapshot_wait_ms" to snapshotWait,
                        "processing_ms" to SystemClock.elapsedRealtime() - transform,
                        "collection_ms" to SystemClock.elapsedRealtime() - began,
                        "sampling_lateness_ms" to (began - next).coerceAtLeast(0L),
                        "user_bad_audio_marker_utc" to DiagnosticStore.consumeMarker(),
                        "signalling_active_sdk_not_connected" to (signalling["status"] == "active" && state["sdk_room_state"] != "CONNECTED")
                    )
                    messages.trySend(sample)
                } catch (error: CancellationException) { throw error } catch (error: Exception) {
                    messages.trySend(mapOf("type" to "sample_unavailable"))
                }
                // The five seconds count from the end of this iteration, so each interval is
                // collection time plus 5000 ms.
                next = SystemClock.elapsedRealtime() + 5000L
                delay(5000L)
            }
        }
    }
    /**
     * The added keys overwrite any utc or elapsed_ms key already present in the message.
     */
    private fun stamp(map: Map<String, Any?>) = map + mapOf("utc" to Instant.now().toString(), "elapsed_ms" to SystemClock.elapsedRealtime() - started)
    /**
     * Each report is capped at 256 entries before DiagnosticMetrics reduces it.
     */
    private fun RTCStatsReport.rows() = statsMap.values.take(256).map { DiagnosticStat(it.id, it.type, it.members) }
    /**
     * The result is null if no report arrives within 1500 ms. The isActive check stops a late
     * callback from resuming a continuation that the timeout has already cancelled.
     */
    private suspend fun stats(sender: Boolean) = withTimeoutOrNull(1500L) {
        suspendCancellableCoroutine { continuation ->
            val callback = object : RTCStatsCollectorCallback { override fun onStatsDelivered(report: RTCStatsReport) { if (continuation.isActive) continuation.resume(report) } }
            if (sender) room.getPublisherRTCStats(callback) else room.getSubscriberRTCStats(callback)
        }
    }
    private suspend fun snapshot(): Map<String, Any?> {
        // Room and UI state are read on the main dispatcher. Track objects stay inside TrackProbe,
        // and their enabled flag is read later in materialize, on the caller's dispatcher.
        val publicationState = withContext(Dispatchers.Main) {
            val ui = callState.value
            mapOf(
                "sdk_room_state" to room.state.name, "app_media_state" to ui.status.name,
                "microphone_enabled" to room.localParticipant.isMicrophoneEnabled,
                "microphone_busy" to ui.microphoneBusy, "remote_participants" to room.remoteParticipants.size,
                "local_audio" to publications(room.localParticipant.trackPublications.values),
                "remote_audio" to room.remoteParticipants.values.take(4).map { publications(it.trackPublications.values) },
                "selected_route" to ui.audioRoutes.firstOrNull { it.id == ui.selectedAudioRoute }?.kind?.name,
                "available_routes" to ui.audioRoutes.map { it.kind.name }.distinct(), "automatic_route" to ui.automaticAudio
            )
        }
        val audio = context.getSystemService(AudioManager::class.java)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // The order of checks matters. VPN is tested first, so a VPN running over Wi-Fi reports
        // "vpn". With no capabilities for the active network, the value is "none".
        val network = when {
            capabilities == null -> "none"; capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"; else -> "other"
        }
        // materialize turns each TrackProbe into its field map, recursing into lists such as
        // remote_audio, which is a list of lists.
        return publicationState.mapValues { materialize(it.value) } + mapOf(
            "audio_mode" to audio.mode, "voice_volume" to audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
            "system_microphone_muted" to audio.isMicrophoneMute,
            "voice_volume_max" to audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), "network" to network
        )
    }
    /**
     * Only audio publications are kept, at most four per participant. With the take(4) on remote
     * participants, that gives up to 16 remote entries.
     */
    private fun publications(value: Collection<TrackPublication>) = value.filter { it.kind == Track.Kind.AUDIO }.take(4).map { publication ->
        val track = publication.track
        TrackProbe(mapOf("published" to true, "muted" to publication.muted, "subscribed" to publication.subscribed, "track_present" to (track != null), "source" to publication.source.name, "stream_state" to track?.streamState?.name), track)
    }
    /**
     * A failure while reading enabled yields null for that field instead of failing the whole
     * snapshot.
     */
    private fun materialize(value: Any?): Any? = when (value) { is TrackProbe -> value.fields + mapOf("enabled" to try { value.track?.enabled } catch (error: Exception) { null }); is List<*> -> value.map(::materialize); else -> value }
    /**
     * Only the three loss codes and AUDIOFOCUS_GAIN are recorded. Every other focus change is
     * ignored.
     */
    override fun focus(change: Int) { if (!closed && change in setOf(AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_GAIN)) messages.trySend(mapOf("type" to "focus", "change" to change)) }
    override fun routeChanged(kind: AudioDeviceKind?) { if (!closed) messages.trySend(mapOf("type" to "audio_route", "selected" to kind?.name)) }
    override fun roomEvent(event: RoomEvent) {
        val name = event::class.java.simpleName
        // Events are matched by their simple class name against this fixed set. Any other event
        // type is not recorded.
        if (!closed && name in setOf("Connected", "Disconnected", "Reconnecting", "Reconnected", "FailedToConnect", "TrackSubscribed", "TrackUnsubscribed", "TrackSubscriptionFailed", "TrackPublished", "TrackUnpublished", "TrackMuted", "TrackUnmuted", "LocalTrackPublished", "LocalTrackUnpublished", "LocalTrackSubscribed", "TrackPublicationFailed", "TrackStreamStateChanged", "TrackSubscriptionPermissionChanged", "ParticipantConnected", "ParticipantDisconnected")) messages.trySend(mapOf("type" to "room_event", "event" to name))
    }
    /**
     * A second call does nothing. session_closed is queued before the channel closes, which makes
     * it the last message that close() adds. polls.cancel() does not wait for the loop, so a
     * sample sent after the close fails and is dropped.
     */
    override fun close() { if (!closed) { closed = true; polls.cancel(); messages.trySend(mapOf("type" to "session_closed", "last_app_media_state" to callState.value.status.name)); messages.close() } }
}
