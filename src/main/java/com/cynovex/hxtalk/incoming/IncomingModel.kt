/*
 * Decides which alert channels an incoming call uses.
 */
package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.demo.ParticipationMode

/**
 * HEARING mode always rings and vibrates with no visual cues. Other modes follow preferences, but
 * flash also needs hardware, permission and animations, and pulse needs animations.
 */
internal fun incomingAlertPlan(
    mode: ParticipationMode,
    preferences: IncomingPreferences,
    flashAvailable: Boolean,
    flashAllowed: Boolean,
    animationsAllowed: Boolean
): IncomingAlertPlan = if (mode == ParticipationMode.HEARING) {
    IncomingAlertPlan(ring = true, vibrate = true, flash = false, pulse = false)
} else {
    IncomingAlertPlan(
        ring = preferences.ringtone,
        vibrate = preferences.vibration,
        flash = preferences.flash && flashAvailable && flashAllowed && animationsAllowed,
        pulse = preferences.pulse && animationsAllowed
    )
}
