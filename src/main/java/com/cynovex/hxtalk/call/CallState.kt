/*
 * Immutable snapshot of a call: connection status, room, microphone, audio routing, interruption
 * flags and last error, with defaults describing an idle call with no routes.
 */
package com.cynovex.hxtalk.call

data class CallState(
    val status: ConnectionStatus = ConnectionStatus.IDLE,
    val roomName: String? = null,
    val participantCount: Int = 0,
    val microphoneEnabled: Boolean = false,
    val microphoneBusy: Boolean = false,
    val audioRoutes: List<AudioRoute> = emptyList(),
    val selectedAudioRoute: String? = null,
    val automaticAudio: Boolean = true,
    val audioInterrupted: Boolean = false,
    val signalingInterrupted: Boolean = false,
    val audioResumeRequired: Boolean = false,
    val remoteAudioMuted: Boolean = false,
    val error: CallError? = null,
    val microphonePublishing: Boolean = false,
    val mediaConnected: Boolean = false,
    val isLocalSpeaking: Boolean = false,
) {
    /**
     * True only while connecting, connected or reconnecting; IDLE and ERROR count as no session.
     */
    val hasSession: Boolean
        get() = status == ConnectionStatus.CONNECTING || status == ConnectionStatus.CONNECTED ||
            status == ConnectionStatus.RECONNECTING
}
