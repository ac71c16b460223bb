/*
 * Makes sure the microphone matches the wanted state, muting once if needed, and throws otherwise.
 */
package com.cynovex.hxtalk.call

internal suspend fun confirmInitialMicrophone(
    wanted: () -> Boolean,
    actual: () -> Boolean,
    mute: suspend () -> Boolean,
) {
    if (!wanted() && actual() && !mute()) throw InitialMicrophoneFailure()
    // Both states are read again after any mute, so any mismatch left over still throws.
    if (wanted() != actual()) throw InitialMicrophoneFailure()
}
