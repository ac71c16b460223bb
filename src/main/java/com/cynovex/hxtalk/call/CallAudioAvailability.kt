/*
 * Combines focus, signaling, remote-mute and microphone-fault flags into derived interrupted and
 * mute states; focus() and signaling() return whether their flag changed so callers react only to
 * transitions.
 */
package com.cynovex.hxtalk.call

internal class CallAudioAvailability {
    private var focusInterrupted = false
    var signalingAvailable = true
        private set
    private var microphoneFaulted = false
    var remoteMuted = false
        private set

    val interrupted: Boolean get() = focusInterrupted || !signalingAvailable
    val speakerMuted: Boolean get() = interrupted || remoteMuted
    val microphoneMuted: Boolean get() = interrupted || microphoneFaulted

    fun focus(change: Int): Boolean {
        val next = AudioFocusPolicy.interruptedAfter(change, focusInterrupted)
        // Returns the comparison made before assigning, e.g. a transient loss after a gain returns
        // true and a second loss returns false.
        return (next != focusInterrupted).also { focusInterrupted = next }
    }

    fun signaling(available: Boolean): Boolean =
        (available != signalingAvailable).also { signalingAvailable = available }

    fun remoteMuted(value: Boolean) {
        remoteMuted = value
    }

    fun microphoneFailure(failed: Boolean) {
        microphoneFaulted = failed
    }

    /**
     * A published microphone counts as enabled only while neither interrupted nor faulted.
     */
    fun microphoneEnabled(published: Boolean): Boolean = published && !microphoneMuted
}
