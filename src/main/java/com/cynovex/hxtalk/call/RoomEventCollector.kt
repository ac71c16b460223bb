/*
 * Turns room events for one session into client state, diagnostics and completion of the session's
 * connected signal. Every event is dropped once the client has moved to another session. Connect
 * and reconnect both complete the same connected signal. A connect failure completes it
 * exceptionally, while a disconnect goes through the client's fail path.
 */
package com.cynovex.hxtalk.call

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RoomEventCollector(
    private val client: LiveKitCallClient,
    private val session: LiveKitCallClient.Session,
    private val scope: CoroutineScope,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // A replaced session's collector must not touch the client's shared state.
        if (client.session != session) return
        val current = session
        current.diagnostics?.roomEvent(value)
        when (value) {
            is RoomEvent.Connected -> {
                client.applyRemoteAudioGain(current)
                CallDiagnostics.progress("RTC_CONNECTED", current.room.name)
                current.connected.complete(Unit)
            }
            is RoomEvent.TrackPublished -> {
                // Only the local participant's microphone publication is logged; other
                // publications are ignored.
                if (value.participant == current.room.localParticipant && value.publication.source == Track.Source.MICROPHONE) {
                    CallDiagnostics.progress("LOCAL_MIC_PUBLISHED", current.room.name)
                }
            }
            is RoomEvent.TrackSubscribed -> {
                (value.track as? RemoteAudioTrack)?.let { track ->
                    runCatching { track.setVolume(client.remoteAudioGain) }
                }
            }
            is RoomEvent.Reconnecting -> {
                CallDiagnostics.progress("RECONNECTING", current.room.name)
                client.mutableState.update { it.copy(status = ConnectionStatus.RECONNECTING) }
            }
            is RoomEvent.Reconnected -> {
                CallDiagnostics.progress("RECONNECTED", current.room.name)
                client.applyAudioAvailability(current)
                client.applyRemoteAudioGain(current)
                current.connected.complete(Unit)
                // Status returns to CONNECTED only if the session had reached its initial ready
                // state; otherwise the reconnect leaves status as it was.
                if (current.initialReady) client.mutableState.update {
                    it.copy(status = ConnectionStatus.CONNECTED, participantCount = current.room.remoteParticipants.size + 1, error = null)
                }
            }
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected -> {
                // The count includes the local participant, so two remote participants give 3.
                client.mutableState.update { it.copy(participantCount = current.room.remoteParticipants.size + 1) }
            }
            is RoomEvent.Disconnected -> {
                CallDiagnostics.progress("SDK_DISCONNECTED", current.room.name, value.reason.name)
                client.fail(current, CallError.DISCONNECTED, value.error)
            }
            is RoomEvent.FailedToConnect -> {
                CallDiagnostics.progress("FAILED_TO_CONNECT", current.room.name)
                // Unlike Disconnected, this does not call client.fail; it only fails the connected
                // signal.
                current.connected.completeExceptionally(value.error)
            }
            else -> Unit
        }
    }
}
