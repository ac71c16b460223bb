package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.demo.ParticipationMode

fun incomingAlertPlan(
    mode: ParticipationMode,
    preferences: IncomingPreferences,
    flashAvailable: Boolean,
    flashAllowed: Boolean,
    animationsAllowed: Boolean
): IncomingAlertPlan = if (mode == ParticipationMode.HEARING) {
    // Hearing mode ignores preferences: it always rings and vibrates and never flashes or pulses.
    IncomingAlertPlan(ringtone = true, vibration = true, flash = false, pulse = false)
} else {
    // Flash needs the preference plus all three flags; pulse needs only the preference and
    // animations.
    IncomingAlertPlan(
        ringtone = preferences.ringtone,
        vibration = preferences.vibration,
        flash = preferences.flash && flashAvailable && flashAllowed && animationsAllowed,
        pulse = preferences.pulse && animationsAllowed
    )
}
