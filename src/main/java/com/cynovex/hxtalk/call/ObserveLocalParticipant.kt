package com.cynovex.hxtalk.call

import io.livekit.android.util.flow

import kotlinx.coroutines.flow.update

/**
 * Mirrors the local speaking flag into client state for as long as this collection runs.
 */
internal suspend fun observeLocalParticipant(
    client: LiveKitCallClient,
    current: LiveKitCallClient.Session,
) {
    current.room.localParticipant::isSpeaking.flow.collect { speaking ->
        // Ignore updates from a session that has since been replaced.
        if (client.session == current) {
            client.mutableState.update { it.copy(isLocalSpeaking = speaking) }
        }
    }
}
