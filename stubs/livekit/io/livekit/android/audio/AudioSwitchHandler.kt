// Stand-in for io.livekit.android.audio.AudioSwitchHandler (LiveKit Android SDK): hands device
// enumeration and selection on to the served com.twilio.audioswitch.AudioSwitch. With
// manageAudioFocus off it leaves focus to the app and sets the audio mode and speaker route itself.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(private val context: Context) : AudioHandler {
    var loggingEnabled = false
    var manageAudioFocus = true
    /**
     * Used only when manageAudioFocus is off, where the stub sets this mode itself; with it on,
     * the value is passed nowhere, unlike the SDK's handler, which hands it to AudioSwitch.
     */
    var audioMode = AudioManager.MODE_IN_COMMUNICATION
    var preferredDeviceList: List<Class<out AudioDevice>> = listOf(
        AudioDevice.BluetoothHeadset::class.java,
        AudioDevice.WiredHeadset::class.java,
        AudioDevice.Earpiece::class.java,
        AudioDevice.Speakerphone::class.java,
    )
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    private var switch: AudioSwitch? = null
    private var previousMode: Int? = null
    private val audio get() = context.getSystemService(AudioManager::class.java)

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }

    fun selectDevice(device: AudioDevice?) {
        switch?.selectDevice(device)
    }

    override fun start() {
        if (switch != null) return
        val created = AudioSwitch(context, null, loggingEnabled, {}, preferredDeviceList)
        switch = created
        if (!manageAudioFocus) {
            previousMode = audio.mode
            audio.mode = audioMode
        }
        created.start { devices, selected ->
            if (!manageAudioFocus && switch === created) {
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = selected is AudioDevice.Speakerphone
            }
            listeners.forEach { it(devices, selected) }
        }
        if (manageAudioFocus) created.activate()
    }

    override fun stop() {
        val closing = switch ?: return
        switch = null
        closing.stop()
        previousMode?.let {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = false
            audio.mode = it
        }
        previousMode = null
    }
}
