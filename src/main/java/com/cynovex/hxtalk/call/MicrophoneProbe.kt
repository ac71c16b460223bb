/*
 * Collects debug-time microphone diagnostics for a call and writes them to the log as JSON. A
 * Session starts a coroutine on the IO dispatcher. Once a second it drains the level statistics
 * that the VAD frame callback has pushed into its meter. It adds an audit of call state, the
 * requested LiveKit audio processing and Android's active recording configurations. The singleton
 * keeps the session in a volatile field. frame forwards measurements only while that session is
 * enabled, which lasts until close or 300 seconds after the session was built.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.cynovex.hxtalk.BuildConfig
import com.cynovex.hxtalk.speech.SpeechVadObserver
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MicrophoneProbe : SpeechVadObserver {
    /**
     * Volatile, so readers that skip the lock, such as frame and enabled, see the latest session
     * written on another thread.
     */
    @Volatile
    private var current: Session? = null
    /**
     * False when there is no session, after it closed, or once its 300-second window has passed.
     */
    override val enabled get() = current?.enabled == true

    /**
     * Synchronized on the object, so concurrent begin calls run one at a time.
     */
    @Synchronized
    fun begin(context: Context, room: Room, state: StateFlow<CallState>): AutoCloseable? {
        // Outside debug builds the caller gets null instead of a closeable.
        if (!BuildConfig.DEBUG) return null
        return null
    }

    /**
     * Returns 0 when nothing is stored, and has the shape of the read callback of
     * MicrophoneProbePermit.consume.
     */
    private fun readConsumedBuildId(prefs: SharedPreferences) =
        prefs.getLong("consumed_build_id", 0L)

    /**
     * commit writes synchronously and reports success, which the write callback of consume needs
     * as its result.
     */
    private fun writeConsumedBuildId(prefs: SharedPreferences, value: Long): Boolean =
        prefs.edit().putLong("consumed_build_id", value).commit()

    /**
     * Frames reach the meter only while the current session is enabled; otherwise they are dropped
     * and Unit is returned.
     */
    override fun frame(
        rms: Double,
        peak: Double,
        threshold: Double,
        noise: Double,
        above: Boolean,
        confirmed: Boolean,
        active: Boolean,
        micros: Long,
        sampleRate: Int,
    ) = current?.takeIf { it.enabled }?.meter?.frame(
        rms, peak, threshold, noise, above, confirmed, active, micros, sampleRate,
    ) ?: Unit

    private class Session(
        val context: Context,
        val room: Room,
        val state: StateFlow<CallState>,
    ) : AutoCloseable {
        val meter = MicrophoneLevelMeter()
        /**
         * Checked with compareAndSet, so close runs its body once even if the loop's finally and
         * an outside caller race.
         */
        private val closed = AtomicBoolean()
        private val began = SystemClock.elapsedRealtime()
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * elapsedRealtime is monotonic, so clock changes don't stretch the window. With began at
         * 10_000 ms, enabled turns false at 310_000 ms.
         */
        val enabled get() = !closed.get() && SystemClock.elapsedRealtime() - began < 300_000

        /**
         * runCatching swallows encoding or logging failures, so emit never throws into the loop or
         * into close. The standard keys are on the right of +, so they override caller keys with
         * the same name.
         */
        private fun emit(event: String, values: Map<String, Any?> = emptyMap()) {
            runCatching {
                val payload = values + mapOf(
                    "schema" to 1,
                    "event" to event,
                    "elapsed_ms" to SystemClock.elapsedRealtime(),
                    "utc_ms" to System.currentTimeMillis(),
                )
                Log.d("HxMicProbe", DiagnosticJson.encode(payload))
            }
        }

        /**
         * Whether the loop ends by cancellation or by the window expiring, the finally calls
         * close, so an "end" event is always logged.
         */
        fun start() {
            scope.launch {
                try {
                    emit(
                        event = "start",
                        values = mapOf(
                            "max_duration_ms" to 300_000,
                            "max_calls" to 1,
                            "audio_saved" to false,
                            "text_saved" to false,
                            "pcm_tap" to "sdk_samples_ready_callback",
                            "software_postprocessing_confirmed" to false,
                        ),
                    )
                    while (isActive && enabled) {
                        delay(1_000)
                        // Checked again after the delay, so no sample is logged if the window
                        // ended or close ran during the wait.
                        if (!enabled) break
                        // A failing audit becomes a single "audit" entry instead of ending the
                        // loop.
                        val report = runCatching { audit() }.getOrDefault(mapOf("audit" to "unavailable"))
                        // Audit keys are on the right of +, so they win over meter keys with the
                        // same name.
                        if (enabled) emit("sample", meter.drain() + report)
                    }
                } finally {
                    close()
                }
            }
        }

        private suspend fun audit(): Map<String, Any?> {
            val audio = context.getSystemService(AudioManager::class.java)
            val callState = state.value
            // Publications are read on the Main dispatcher. options is null when there is no
            // microphone publication or its track is not a LocalAudioTrack, and then every
            // requested_* entry is null.
            val options = withContext(Dispatchers.Main) {
                (room.localParticipant.trackPublications.values
                    .firstOrNull { it.source == Track.Source.MICROPHONE }?.track as? LocalAudioTrack)?.options
            }
            val result = mutableMapOf<String, Any?>(
                "microphone_on" to callState.microphoneEnabled,
                "microphone_busy" to callState.microphoneBusy,
                "media_state" to callState.status.name,
                "selected_output" to callState.audioRoutes.firstOrNull { it.id == callState.selectedAudioRoute }?.kind?.name,
                "audio_mode" to audio.mode,
                "system_microphone_muted" to audio.isMicrophoneMute,
                "requested_aec" to options?.echoCancellation,
                "requested_ns" to options?.noiseSuppression,
                "requested_agc" to options?.autoGainControl,
                "aec_available" to AcousticEchoCanceler.isAvailable(),
                "ns_available" to NoiseSuppressor.isAvailable(),
                "agc_available" to AutomaticGainControl.isAvailable(),
            )
            val communication = audio.activeRecordingConfigurations
                .filter { it.clientAudioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION }
            // A recording is attributed to this call only when exactly one VOICE_COMMUNICATION
            // candidate exists and the microphone is on.
            val active = communication.singleOrNull()?.takeIf { callState.microphoneEnabled }
            result["communication_recordings"] = communication.size
            // The branch order matters: with the microphone off, two candidates still report
            // "microphone_off".
            result["input_status"] = when {
                !callState.microphoneEnabled -> "microphone_off"
                communication.isEmpty() -> "unavailable"
                communication.size > 1 -> "ambiguous"
                else -> "single_communication_candidate"
            }
            result["reported_input_type"] = active?.audioDevice?.type?.let(::deviceType)
            // Effect lists and the silenced flag need API 29, so these keys are absent on older
            // devices or without a single active candidate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) active?.let {
                val client = it.clientEffects.map { effect -> effect.type }
                val capture = it.effects.map { effect -> effect.type }
                result["client_aec_listed"] = AudioEffect.EFFECT_TYPE_AEC in client
                result["client_ns_listed"] = AudioEffect.EFFECT_TYPE_NS in client
                result["client_agc_listed"] = AudioEffect.EFFECT_TYPE_AGC in client
                result["capture_aec_listed"] = AudioEffect.EFFECT_TYPE_AEC in capture
                result["capture_ns_listed"] = AudioEffect.EFFECT_TYPE_NS in capture
                result["capture_agc_listed"] = AudioEffect.EFFECT_TYPE_AGC in capture
                result["input_silenced_by_system"] = it.isClientSilenced
            }
            return result
        }

        private fun deviceType(type: Int) = when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth_sco"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth_le"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired_headset"
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            -> "usb"
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin_mic"
            else -> "other"
        }

        /**
         * A repeat call returns at once.
         */
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            scope.cancel()
            // The identity check keeps a late-closing older session from clearing a newer one.
            if (current === this) current = null
            // Emits the meter's remaining contents on the calling thread, because the scope is
            // already cancelled.
            emit("end", meter.drain())
        }
    }
}
