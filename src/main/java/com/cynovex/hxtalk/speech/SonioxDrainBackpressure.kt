package com.cynovex.hxtalk.speech

import kotlinx.coroutines.delay

import okhttp3.WebSocket

// Waits while the socket queue plus the next chunk exceeds four times the rate.
internal suspend fun SonioxCallSpeech.sonioxDrainBackpressure(
    socket: WebSocket,
    count: Int,
    rate: Int,
    upload: SonioxCallSpeech.Upload,
    target: SpeechBinding,
    version: Int,
    captureVersion: Int,
): Boolean {
    // For example, rate 16000 allows queued bytes plus count up to 64000.
    while (socket.queueSize() + count > 4L * rate) {
        if (upload.completed) return true
        // Throws IllegalStateException if the binding, capture epoch or microphone changes during
        // the wait.
        check(
            allowed(target, version) &&
                captureEpoch == captureVersion &&
                microphone,
        )
        delay(10)
    }
    return true
}
