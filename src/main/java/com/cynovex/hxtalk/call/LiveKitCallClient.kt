package com.cynovex.hxtalk.call

import com.cynovex.hxtalk.BuildConfig
import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import io.livekit.android.util.flow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal class LiveKitCallClient {
    private suspend fun connectAudio(
        room: Room, initialMicrophone: () -> Boolean, joining: Session, initiallyPublished: Ref.BooleanRef,
        handler: AndroidCallAudioHandler, serverUrl: String, token: String,
    ) {
        CallDiagnostics.progress("AUDIO_HANDLER_START", room.name)
        // The microphone is published only while this session is still the current one and its
        // availability does not mute the microphone.
        val publish = initialMicrophonePublication(
            { handler.prepare() },
            initialMicrophone,
            { session === joining && !joining.availability.microphoneMuted },
        )
        CallDiagnostics.progress("AUDIO_HANDLER_STARTED", room.name)
        // The published flag is recorded in initiallyPublished and in state before connecting, so
        // the microphone check afterwards follows the choice actually sent in the connect options.
        // Connected is completed only if the room reports CONNECTED once connect returns.
        connectAndAwaitMedia(
            connectRoom = {
                initiallyPublished.element = publish
                mutableState.update { it.copy(microphonePublishing = publish) }
                if (publish) CallDiagnostics.progress("MIC_ENABLE_REQUESTED", room.name)
                CallDiagnostics.progress("SDK_CONNECT_START", room.name)
                room.connect(
                    url = serverUrl.trim(), token = token.trim(),
                    options = ConnectOptions(
                        rtcConfig = diagnosticRtcConfiguration(BuildConfig.DEBUG, true),
                        audio = publish, video = false,
                    ),
                )
                CallDiagnostics.progress("SDK_CONNECT_RETURNED", room.name)
                CallDiagnostics.progress("SIGNAL_JOINED", room.name)
                if (room.state == Room.State.CONNECTED) joining.connected.complete(Unit)
            },
            connected = joining.connected,
        )
        CallDiagnostics.progress("MIC_CONFIRM_START", room.name)
        // Confirm the microphone only when it was published or is no longer wanted.
        if (!joining.availability.microphoneMuted && (initiallyPublished.element || !initialMicrophone()))
            // This step can only turn the microphone off; it never turns it on.
            confirmInitialMicrophone(
                wanted = initialMicrophone,
                enabled = { room.localParticipant.isMicrophoneEnabled },
                disable = { room.localParticipant.setMicrophoneEnabled(false) },
            )
    }

    private suspend fun observeJoinMetadata(current: Session) {
        current.room::sid.flow.collect { sid ->
            if (session === current && sid != null && !current.joinMetadataLogged) {
                // The flag is set before logging, so later sid changes log JOIN_METADATA_READY at
                // most once per session.
                current.joinMetadataLogged = true
                CallDiagnostics.progress("JOIN_METADATA_READY", current.room.name)
            }
        }
    }

    private suspend fun observeMicrophone(current: Session) {
        current.room.localParticipant::isMicrophoneEnabled.flow.collect { enabled ->
            if (session === current) mutableState.update {
                it.copy(
                    microphoneEnabled = current.availability.microphoneEnabled(enabled),
                )
            }
        }
    }
}
