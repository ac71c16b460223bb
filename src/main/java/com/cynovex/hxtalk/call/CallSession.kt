/*
 * Keeps a call's published microphone in line with the user's wish, which a credit pause can hold
 * off, on top of a CallClient that does the actual connecting and publishing. Wishes are stored in
 * fields, and every change goes through applyMicrophone, which runs at most one client microphone
 * request at a time and re-checks when that request finishes. A state observer applies a pending
 * publication once the call allows microphone changes without an error. After close, every public
 * method returns early.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

internal class CallSession(
    private val client: CallClient,
    private val scope: CoroutineScope,
    private val startWithMicrophone: Boolean = false,
    startWithRemoteAudioMuted: Boolean = false,
) {
    val state: StateFlow<CallState> = client.state
    private var desiredMicrophone = startWithMicrophone
    private var creditPaused = false
    private var remoteAudioMuted = startWithRemoteAudioMuted
    private var started = false
    private var publicationPending = false
    private var closed = false
    private var connection: Job? = null
    private var microphone: Job? = null
    private val speechDucking = RemoteAudioDucking(scope, client::setRemoteAudioGain)

    // Applies a pending microphone publication once the call state allows it.
    private val observer = scope.launch {
        state.collect { value ->
            if (
                publicationPending &&
                !closed &&
                CallInteractionPolicy.canChangeMicrophone(value) &&
                value.error == null
            ) {
                publicationPending = false
                if (value.microphoneEnabled != effectiveMicrophone) {
                    applyMicrophone(effectiveMicrophone)
                }
            }
        }
    }

    /**
     * Only true when the user wants the microphone and credit is not paused; for example, desired
     * true with paused true gives false.
     */
    private val effectiveMicrophone
        get() = desiredMicrophone && !creditPaused

    fun start(url: String, token: String) {
        if (closed) return
        // A repeated start is ignored unless the earlier attempt ended in ERROR, which allows a
        // retry.
        if (started && state.value.status != ConnectionStatus.ERROR) return
        started = true
        speechDucking.reset()
        publicationPending = true
        connection?.cancel()
        microphone?.cancel()
        microphone = null
        connection = scope.launch {
            // Lambdas are passed instead of values, so each read by the client sees the fields as
            // they are at that moment, including a later close.
            client.connect(
                url,
                token,
                { !closed && effectiveMicrophone },
                { remoteAudioMuted },
            )
        }
    }

    fun toggleMicrophone() {
        setMicrophoneEnabled(!state.value.microphoneEnabled)
    }

    fun setMicrophoneEnabled(enabled: Boolean) {
        if (closed) return
        // Only enabling is checked against the policy; disabling is always recorded.
        if (enabled && !CallInteractionPolicy.canChangeMicrophone(state.value)) return
        desiredMicrophone = enabled
        applyMicrophone(effectiveMicrophone)
    }

    fun setCreditPublicationPaused(paused: Boolean) {
        if (closed || creditPaused == paused) return
        creditPaused = paused
        publicationPending = true
        applyMicrophone(effectiveMicrophone)
    }

    private fun applyMicrophone(enabled: Boolean) {
        // While a request is running, newer wishes are not sent here; the completion handler below
        // picks up the latest effective value.
        if (closed || microphone?.isActive == true) return
        if (!CallInteractionPolicy.canChangeMicrophone(state.value) || state.value.microphoneEnabled == enabled) return
        val job = scope.launch { client.setMicrophoneEnabled(enabled) }
        job.invokeOnCompletion {
            scope.launch {
                // The identity check ignores completions of jobs that a newer request or close has
                // already replaced.
                if (!closed && job === microphone) {
                    microphone = null
                    if (
                        state.value.error == null &&
                        CallInteractionPolicy.canChangeMicrophone(state.value) &&
                        state.value.microphoneEnabled != effectiveMicrophone
                    ) {
                        applyMicrophone(effectiveMicrophone)
                    }
                }
            }
        }
        microphone = job
    }

    fun selectAudioRoute(id: String?) {
        if (!closed) client.selectAudioRoute(id)
    }

    fun setSignalingAvailable(available: Boolean) {
        if (!closed) client.setSignalingAvailable(available)
    }

    fun resumeAudio() {
        if (!closed) client.resumeAudio()
    }

    fun setRemoteAudioMuted(muted: Boolean) {
        if (closed) return
        // Stored as well, so the lambda passed to connect reports the current mute state on a
        // reconnect.
        remoteAudioMuted = muted
        client.setRemoteAudioMuted(muted)
    }

    fun setTtsPlayback(owner: Any, active: Boolean) {
        if (!closed) speechDucking.playback(owner, active)
    }

    fun close() {
        if (closed) return
        closed = true
        speechDucking.close()
        connection?.cancel()
        microphone?.cancel()
        client.close()
        observer.cancel()
    }
}
