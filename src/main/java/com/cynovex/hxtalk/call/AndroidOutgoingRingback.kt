/*
 * Plays a ringback tone for an outgoing call. It takes transient audio focus, switches to
 * communication mode and picks a private output route. start records each system change in a flag
 * or field, so stop undoes only those changes and leaves the object ready to start again. Any
 * failure partway through start calls stop. Route choices go to onRoute, with null when playback
 * ends, and a later focus loss goes to onFocusLost.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper

class AndroidOutgoingRingback(
    context: Context,
    private val onRoute: (AudioDeviceKind?) -> Unit = {},
    private val onFocusLost: () -> Unit,
) : RingbackOutput {
    private val audio = context.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private var changedMode = false
    private var changedRoute = false
    private var oldSpeaker = false
    private var tone: ToneGenerator? = null

    override fun start(): Boolean {
        // Already playing, so this counts as success without asking for focus again.
        if (tone != null) return true
        // Never preempt another call that already owns the audio mode.
        if (audio.mode != AudioManager.MODE_NORMAL) return false
        return try {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener({ change ->
                    if (change < 0 && focus != null) {
                        // Negative changes are losses. focus is null once stop has run, so a late
                        // callback after teardown is ignored.
                        onFocusLost()
                    }
                }, Handler(Looper.getMainLooper()))
                .build()
            // Delayed gain is off, so any result other than GRANTED means no focus. Nothing has
            // been changed yet, so no rollback is needed.
            if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return false
            }
            // Stored only after the grant, so stop abandons only a request that was granted.
            focus = request
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            changedMode = true
            // Below API 31 the route can only be steered off the speaker. The reported kind is
            // WIRED if a wired or USB headset output is connected, otherwise EARPIECE.
            if (Build.VERSION.SDK_INT < 31) {
                oldSpeaker = audio.isSpeakerphoneOn
                audio.isSpeakerphoneOn = false
                changedRoute = true
                onRoute(
                    if (
                        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                        }
                    ) {
                        AudioDeviceKind.WIRED
                    } else {
                        AudioDeviceKind.EARPIECE
                    },
                )
            } else {
                // Priority list: the earliest type present wins. For example, with a wired headset
                // and the earpiece both available, the wired headset is chosen.
                val route = listOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                )
                // If none of the listed devices is available, routing is left unchanged and
                // onRoute is not called.
                audio.availableCommunicationDevices.filter { it.type in route }
                    .minByOrNull { route.indexOf(it.type) }?.let { device ->
                        changedRoute = true
                        // changedRoute is set first, so stop still clears the communication device
                        // after a failed set.
                        if (!audio.setCommunicationDevice(device)) {
                            stop()
                            return false
                        }
                        onRoute(
                            when (device.type) {
                                AudioDeviceInfo.TYPE_BLE_HEADSET,
                                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDeviceKind.BLUETOOTH
                                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceKind.SPEAKER
                                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDeviceKind.EARPIECE
                                else -> AudioDeviceKind.WIRED
                            },
                        )
                    }
            }
            // Plays on the voice-call stream at volume 60 on ToneGenerator's 0 to 100 scale.
            val current = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60)
            tone = current
            // A tone that fails to start rolls back focus, mode and route through stop.
            if (!current.startTone(ToneGenerator.TONE_SUP_RINGTONE)) {
                stop()
                false
            } else {
                true
            }
        } catch (error: RuntimeException) {
            // Audio APIs can throw here. stop reverts whatever was applied before the throw.
            stop()
            false
        }
    }

    // Can run any number of times, because each step checks and then clears its own flag or
    // reference.
    override fun stop() {
        val stream = tone
        tone = null
        // runCatching keeps one failing call from skipping the restore steps that follow.
        runCatching { stream?.stopTone() }
        runCatching { stream?.release() }
        // Reports no route on every stop, even when start never picked one.
        onRoute(null)
        if (changedRoute) {
            runCatching {
                if (Build.VERSION.SDK_INT >= 31) {
                    audio.clearCommunicationDevice()
                } else {
                    // Restores the speakerphone setting saved by start.
                    audio.isSpeakerphoneOn = oldSpeaker
                }
            }
        }
        changedRoute = false
        // Returns the mode to NORMAL, the value start required before it changed anything.
        if (changedMode) {
            runCatching { audio.mode = AudioManager.MODE_NORMAL }
        }
        changedMode = false
        // Cleared before abandoning, so a focus-change callback during teardown does not call
        // onFocusLost.
        val request = focus
        focus = null
        request?.let { runCatching { audio.abandonAudioFocusRequest(it) } }
    }
}
