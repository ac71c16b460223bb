/*
 * Defines the call media client: a state flow plus connect, disconnect and audio controls, several
 * of which have no-op defaults.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.flow.StateFlow

interface CallClient {
    val state: StateFlow<CallState>
    suspend fun connect(serverUrl: String, token: String)

    suspend fun connect(
        serverUrl: String,
        token: String,
        initialMicrophone: () -> Boolean,
    ) = connect(serverUrl, token)

    suspend fun connect(
        serverUrl: String,
        token: String,
        initialMicrophone: () -> Boolean,
        initialRemoteMute: () -> Boolean,
    ) {
        // Chains through the three-argument overload, which by default drops the microphone
        // callback, then applies the remote mute read after joining.
        connect(serverUrl, token, initialMicrophone)
        setRemoteAudioMuted(initialRemoteMute())
    }
    fun setSignalingAvailable(available: Boolean) {}
    fun resumeAudio() {}
    fun selectAudioRoute(id: String?)
    suspend fun setMicrophoneEnabled(enabled: Boolean)
    fun setRemoteAudioMuted(muted: Boolean) = Unit
    fun setRemoteAudioGain(gain: Double) = Unit
    fun disconnect()
    fun close()
}
