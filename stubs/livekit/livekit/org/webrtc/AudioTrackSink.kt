// Stand-in for livekit.org.webrtc.AudioTrackSink (LiveKit's WebRTC build): receives the PCM frames of
// an audio track (see LocalAudioTrack).
package livekit.org.webrtc

import java.nio.ByteBuffer

fun interface AudioTrackSink {
    fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    )
}
