/*
 * Forwards call connection milestones to DiagnosticStore and, when a call is attached, starts
 * several diagnostic probes that each record their own call data. Creating each probe is guarded,
 * so a failure there just leaves that probe out instead of stopping the attach. The returned
 * session sends focus, route and room events only to the recorder, and close shuts the probes down
 * in a fixed order.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.StateFlow

object CallDiagnostics {
    fun connecting() {
        DiagnosticStore.connectionStarting()
    }

    fun failed(
        code: CallError,
        cause: Throwable? = null,
    ) {
        DiagnosticStore.connectionFailed(code, cause)
    }

    fun progress(
        phase: String,
        room: String? = null,
        reason: String? = null,
    ) {
        DiagnosticStore.connectionProgress(phase, room, reason)
    }

    fun attach(
        context: Context,
        room: Room,
        audio: AudioSwitchHandler,
        state: StateFlow<CallState>,
    ): CallDiagnosticSession {
        val microphoneProbe = runCatching { MicrophoneProbe.begin(context, room, state) }.getOrNull()
        val recorder =
            if (DiagnosticStore.begin()) {
                try {
                    Recorder(context.applicationContext, room, state)
                } catch (_: Exception) {
                    DiagnosticStore.finish()
                    null
                }
            } else {
                null
            }
        val pcm =
            try {
                PassivePcmProbe(context.applicationContext, room, state)
            } catch (_: Exception) {
                null
            }
        val setupIce =
            runCatching { SetupIceDiagnostics(room, state, DiagnosticStore.setupAttempt()) }
                .getOrNull()

        return object : CallDiagnosticSession {
            // With no recorder these events are dropped.
            override fun focus(change: Int) {
                recorder?.focus(change)
            }

            override fun routeChanged(kind: AudioDeviceKind?) {
                recorder?.routeChanged(kind)
            }

            override fun roomEvent(event: RoomEvent) {
                recorder?.roomEvent(event)
            }

            // Only the microphone probe's close is wrapped, so an exception there does not skip
            // closing pcm and the recorder.
            override fun close() {
                setupIce?.close()
                runCatching { microphoneProbe?.close() }
                pcm?.close()
                recorder?.close()
            }
        }
    }
}
