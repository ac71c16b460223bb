// Stand-in for io.livekit.android's entry points (LiveKit Android SDK): LiveKit.create,
// LiveKitOverrides, AudioOptions and ConnectOptions, building the signalling-only Room stand-in.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

object LiveKit {
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext.applicationContext, overrides.audioOptions?.audioHandler)
}

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(val audioHandler: AudioHandler? = null)

/** audio = true publishes the microphone as soon as the room is joined. */
data class ConnectOptions(
    val rtcConfig: PeerConnection.RTCConfiguration? = null,
    val audio: Boolean = false,
    val video: Boolean = false,
)
