/*
 * Implements LiveKit's audio handler for calls. It gains voice-communication audio focus through
 * CallAudioFocus, and starts or stops AudioSwitchHandler routing as that focus allows. start,
 * prepare, stop and resume may be called from any thread. The wanted flag holds the latest intent,
 * and focus work runs on the main looper, so a stop that arrives before a queued start makes that
 * start do nothing.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioSwitchHandler
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidCallAudioHandler(
    context: Context,
    private val routes: AudioSwitchHandler,
    private val changed: (CallFocusState) -> Unit,
    private val focusEvent: (Int) -> Unit,
) : AudioHandler {
    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(AudioManager::class.java)
    private val wanted = AtomicBoolean(false)
    /**
     * Touched only on the main thread, inside the focus callback, so it needs no atomic.
     */
    private var routing = false
    private val focus = CallAudioFocus(
        object : CallFocusPort {
            // Built once and reused, so each later request and the abandon use the same request
            // and listener. abandon clears it, so the next request builds a fresh one.
            private var request: AudioFocusRequest? = null
            override fun request(changed: (Int) -> Unit): CallFocusGrant {
                val value = request ?: AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN,
                )
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener({ event ->
                        focusEvent(event)
                        changed(event)
                    }, main)
                    .build()
                    .also { request = it }
                // DELAYED means focus will arrive later through the listener, which then drives
                // the state callback.
                return when (manager.requestAudioFocus(value)) {
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> CallFocusGrant.GRANTED
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> CallFocusGrant.DELAYED
                    else -> CallFocusGrant.FAILED
                }
            }

            override fun abandon() {
                request?.let(manager::abandonAudioFocusRequest)
                request = null
            }
        },
        { state ->
            if (state.allowed && !routing) {
                routes.start()
                routing = true
            }
            // Routing starts before this callback and stops after it. Listeners told that focus is
            // allowed can therefore rely on routes being active.
            changed(state)
            if (!state.allowed && routing) {
                routes.stop()
                routing = false
            }
        },
    )

    private fun onMain(action: () -> Unit) {
        // Runs inline when already on the main thread. Otherwise it posts, keeping all focus state
        // on one thread.
        if (Looper.myLooper() == main.looper) action() else main.post(action)
    }

    override fun start() {
        wanted.set(true)
        onMain { if (wanted.get()) focus.start() }
    }

    suspend fun prepare() {
        wanted.set(true)
        // Main.immediate runs inline on the main thread and otherwise suspends until the main
        // thread has done the start.
        withContext(Dispatchers.Main.immediate) { if (wanted.get()) focus.start() }
    }

    override fun stop() {
        wanted.set(false)
        onMain { focus.stop() }
    }

    /**
     * Retries focus only while a start is still wanted. After stop, resume does nothing.
     */
    fun resume() = onMain { if (wanted.get()) focus.retry() }
}
