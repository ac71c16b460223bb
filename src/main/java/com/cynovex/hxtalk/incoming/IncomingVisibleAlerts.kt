/*
 * Decides, when a call arrives, whether to ring and vibrate, then drives the ringtone and vibrator
 * directly so the alert follows the call channel's settings, the ringer mode and the
 * participation-mode preferences. start checks the SDK level, an unfiltered interruption mode,
 * notification permission and an enabled channel before working out the ring and vibrate
 * decisions. stop releases whatever start acquired and resets the shared flags, so the pair can be
 * called repeatedly; while a previous start is active, start returns true without doing anything.
 */
package com.cynovex.hxtalk.incoming

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.Ringtone
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import com.cynovex.hxtalk.demo.ParticipationMode

/** Plays the call channel's sound and vibration itself, honouring ringer mode and the interruption filter. */
internal class IncomingVisibleAlerts(
    private val context: Context,
    private val store: IncomingAndroidStore,
) {
    /**
     * Set only after start finishes without throwing; until stop clears it, further start calls do
     * nothing.
     */
    private var started = false
    private var ringtone: Ringtone? = null
    private var vibrating = false

    fun start(): Boolean {
        if (started) return true
        if (Build.VERSION.SDK_INT < 28) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        // Any Do Not Disturb filter other than ALL, including priority-only, suppresses the whole
        // alert.
        if (manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return false
        if (!IncomingNotifications.allowed(context)) return false
        val mode = store.role()
        val preferences = store.preferences()
        val channel = manager.getNotificationChannel(IncomingNotifications.channel(mode, preferences)) ?: return false
        if (channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        val audio = context.getSystemService(AudioManager::class.java)
        val attributes = channel.audioAttributes ?: AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
        // Only channels at IMPORTANCE_DEFAULT or above may make sound or vibrate, so LOW and MIN
        // channels stay silent.
        val priority = channel.importance >= NotificationManager.IMPORTANCE_DEFAULT
        // Ringing needs the normal ringer mode and a channel sound, and outside HEARING mode it
        // also needs the user's ringtone preference.
        val ring = priority && audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            channel.sound != null && (mode == ParticipationMode.HEARING || preferences.ringtone)
        // TEXT mode always counts ring vibration as on; otherwise the system vibrate-when-ringing
        // setting is read, and off is assumed if reading it fails.
        val systemRingVibration = mode == ParticipationMode.TEXT || runCatching {
            Settings.System.getInt(context.contentResolver, "vibrate_when_ringing", 0) != 0
        }.getOrDefault(false)
        // Example: in HEARING mode with ringer NORMAL and the system setting off, vibrate is
        // false; the VIBRATE ringer makes it true, and SILENT always makes it false.
        val vibrate = priority && channel.shouldVibrate() &&
            audio.ringerMode != AudioManager.RINGER_MODE_SILENT &&
            (audio.ringerMode == AudioManager.RINGER_MODE_VIBRATE || systemRingVibration) &&
            (mode == ParticipationMode.HEARING || preferences.vibration)
        try {
            if (ring) {
                // A missing ringtone returns false before anything has been played.
                val value = RingtoneManager.getRingtone(context, channel.sound) ?: return false
                ringtone = value
                value.audioAttributes = attributes
                value.isLooping = true
                value.play()
            }
            if (vibrate) {
                val vibrator = context.getSystemService(Vibrator::class.java)
                if (vibrator?.hasVibrator() == true) {
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(
                            channel.vibrationPattern ?: longArrayOf(0, 400, 400, 400, 800), 0,
                        ),
                        attributes,
                    )
                    // Recorded so that stop cancels the vibrator only when this instance started
                    // it.
                    vibrating = true
                }
            }
            started = true
        } catch (e: Exception) {
            // Any failure rolls back a ringtone or vibration that has already started.
            stop()
            return false
        }
        return true
    }

    fun stop() {
        // runCatching keeps one failing release from skipping the rest of the reset.
        runCatching { ringtone?.stop() }
        ringtone = null
        if (vibrating) runCatching { context.getSystemService(Vibrator::class.java)?.cancel() }
        vibrating = false
        started = false
    }
}
