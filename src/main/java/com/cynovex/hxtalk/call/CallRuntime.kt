/*
 * Process-wide holder for one voice call: it checks the start conditions, leaves a pending request
 * for VoiceCallService, starts that service in the foreground, and publishes call state as a
 * StateFlow. The service takes the request once through takeRequest and is then reached through
 * the service field for microphone, audio and teardown commands. An audio generation counter rises
 * when a call launches, when a session ends and on disconnect, so ducking callbacks made for an
 * earlier call do nothing.
 */
package com.cynovex.hxtalk.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallRuntime private constructor() {
    companion object {
        private val instance = CallRuntime()
        /**
         * The context is ignored, so every caller gets the same instance.
         */
        fun get(@Suppress("UNUSED_PARAMETER") context: Context): CallRuntime = instance
    }

    private val mutableState = MutableStateFlow(CallState())
    val state = mutableState.asStateFlow()
    private val audioGeneration = AtomicLong()
    private val audioHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Set by launch, then read and cleared once by takeRequest, or cleared by disconnect, which
     * first ends its managed call.
     */
    private var pending: Request? = null
    private var paused = false
    internal var service: VoiceCallService? = null
    internal val creditPublicationPaused get() = paused

    class Request(
        val url: String = "",
        val token: String = "",
        val managed: ManagedCall? = null,
    )

    fun start(activity: ComponentActivity, url: String, token: String) {
        /**
         * A start while a session is active is ignored without publishing anything.
         */
        if (state.value.hasSession) return
        val error = ConnectionInput.validate(url, token)
        if (error != null) return publish(CallState(status = ConnectionStatus.ERROR, error = error))
        launch(activity, Request(url, token))
    }

    fun prepare(activity: ComponentActivity, managed: ManagedCall): Boolean {
        if (state.value.hasSession) return false
        return launch(activity, Request(managed = managed))
    }

    private fun launch(activity: ComponentActivity, request: Request): Boolean {
        val visible = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !activity.isFinishing && !activity.isDestroyed
        val microphone = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // The channel counts as enabled when it is missing, because a null importance differs from
        // IMPORTANCE_NONE.
        val notifications = NotificationManagerCompat.from(activity).areNotificationsEnabled() &&
            activity.getSystemService(NotificationManager::class.java).getNotificationChannel("active_voice_call")
                ?.importance != NotificationManager.IMPORTANCE_NONE
        val error = CallStartPolicy.error(visible, microphone, notifications)
        if (error != null) {
            publish(CallState(status = ConnectionStatus.ERROR, error = error))
            return false
        }
        // The request is stored before the service starts so the service can take it, and the
        // counter rises so older ducking callbacks stop applying.
        pending = request
        audioGeneration.incrementAndGet()
        publish(CallState(status = ConnectionStatus.CONNECTING))
        // If starting the service throws a RuntimeException, the request is dropped,
        // CallError.SERVICE is published and any managed call is ended.
        try {
            ContextCompat.startForegroundService(
                activity,
                Intent(activity, VoiceCallService::class.java).setAction("com.cynovex.hxtalk.START_CALL"),
            )
            return true
        } catch (e: RuntimeException) {
            pending = null
        }
        publish(CallState(status = ConnectionStatus.ERROR, error = CallError.SERVICE))
        request.managed?.end()
        return false
    }

    internal fun takeRequest(): Request? {
        val head = pending
        pending = null
        return head
    }

    internal fun publish(value: CallState) {
        // Replacing a state that has a session with one that has none, for example CallState(),
        // raises the counter.
        if (mutableState.value.hasSession && !value.hasSession) audioGeneration.incrementAndGet()
        mutableState.value = value
    }
    fun speechDucking(): (Boolean) -> Unit {
        // The captured generation and the new owner object tie each returned callback to the call
        // that was current when it was made.
        val generation = audioGeneration.get()
        val owner = Any()
        return { assertive ->
            val apply = {
                // Ignore callbacks that arrive after the call this callback belongs to has ended or restarted.
                if (audioGeneration.get() == generation) service?.setTtsPlayback(owner, assertive)
                Unit
            }
            // Calls from other threads are posted to the main looper, and the generation is
            // checked only when the posted block runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                apply()
            } else {
                audioHandler.post { apply() }
            }
            Unit
        }
    }
    fun toggleMicrophone() { service?.toggleMicrophone() }
    fun setMicrophoneEnabled(enabled: Boolean) { service?.setMicrophoneEnabled(enabled) }
    /**
     * The flag is kept even with no service, so creditPublicationPaused still reports it.
     */
    fun setCreditPublicationPaused(value: Boolean) { paused = value; service?.setCreditPublicationPaused(value) }
    fun setRemoteAudioMuted(value: Boolean) { service?.setRemoteAudioMuted(value) }
    fun resumeAudio() { service?.resumeAudio() }
    fun selectAudioRoute(id: String?) { service?.selectAudioRoute(id) }
    /** Ends the media of a test call whose signalling has finished, if it still runs. */
    fun completeTestCall() {
        if (state.value.hasSession) disconnect()
    }

    fun disconnect() {
        // The counter rises first so that ducking blocks still queued do nothing once the call has
        // ended.
        audioGeneration.incrementAndGet()
        pending?.managed?.end()
        pending = null
        service?.finishCall()
        publish(CallState())
    }
}
