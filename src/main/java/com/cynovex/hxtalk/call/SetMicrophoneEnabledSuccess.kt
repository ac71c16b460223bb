/*
 * Toggles the session's local microphone and returns that call's Boolean result.
 */
package com.cynovex.hxtalk.call

internal suspend fun setMicrophoneEnabledSuccess(
    session: LiveKitCallClient.Session,
    enabled: Boolean,
): Boolean =
    session.room.localParticipant.setMicrophoneEnabled(enabled)
