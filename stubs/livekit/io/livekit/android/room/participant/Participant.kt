// Stand-in for io.livekit.android.room.participant (LiveKit Android SDK): Participant,
// LocalParticipant and RemoteParticipant of the signalling-only Room stand-in. Each participant has
// at most one publication, its microphone.
package io.livekit.android.room.participant

import android.Manifest
import android.content.pm.PackageManager
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.util.FlowObservable

abstract class Participant internal constructor(identity: String, name: String?) : FlowObservable() {
    @Volatile
    var identity: String = identity
        internal set

    @Volatile
    var name: String? = name
        internal set

    @Volatile
    var trackPublications: Map<String, TrackPublication> = emptyMap()
        internal set

    var isSpeaking: Boolean by flowDelegate(false)
        internal set

    var isMicrophoneEnabled: Boolean by flowDelegate(false)
        internal set
}

class RemoteParticipant internal constructor(identity: String, name: String?) : Participant(identity, name) {
    /** Publishes the participant's microphone, already subscribed, muted as the server says. */
    internal fun publishMicrophone(muted: Boolean): TrackPublication {
        val publication = TrackPublication("TR_$identity", Track.Source.MICROPHONE, Track.Kind.AUDIO, RemoteAudioTrack("microphone"))
        publication.muted = muted
        trackPublications = mapOf(publication.sid to publication)
        isMicrophoneEnabled = !muted
        return publication
    }
}

class LocalParticipant internal constructor(private val room: Room) : Participant("", null) {
    private var microphone: TrackPublication? = null

    /**
     * Publishes the microphone on first use and mutes or unmutes it after; the server hears of each
     * change. False when the room is not connected.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled && room.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Microphone permission is missing")
        }
        synchronized(this) {
            if (room.state != Room.State.CONNECTED) return false
            if (!room.send("mute", "muted", !enabled)) return false
            val existing = microphone
            val publication = existing ?: if (!enabled) return true else TrackPublication(
                "TR_local", Track.Source.MICROPHONE, Track.Kind.AUDIO,
                LocalAudioTrack("microphone", LocalAudioTrackOptions(), room::microphoneMuted) { room.send("speaking", "speaking", it) },
            ).also {
                microphone = it
                trackPublications = mapOf(it.sid to it)
            }
            val track = publication.track as LocalAudioTrack
            publication.muted = !enabled
            isMicrophoneEnabled = enabled
            // Capture only feeds local sinks and speaking detection. The server gets nothing but
            // the mute and speaking frames, unlike the SDK, which publishes the recorded audio.
            if (enabled) track.startCapture() else track.stopCapture()
            room.emit(
                when {
                    existing == null -> RoomEvent.TrackPublished(room, publication, this)
                    enabled -> RoomEvent.TrackUnmuted(room, publication, this)
                    else -> RoomEvent.TrackMuted(room, publication, this)
                },
            )
        }
        return true
    }

    internal fun reset() {
        synchronized(this) {
            (microphone?.track as? LocalAudioTrack)?.stopCapture()
            microphone = null
            trackPublications = emptyMap()
            isMicrophoneEnabled = false
            isSpeaking = false
        }
    }
}
