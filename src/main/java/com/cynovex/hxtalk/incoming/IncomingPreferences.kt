package com.cynovex.hxtalk.incoming

/**
 * Alert options of a TEXT-mode user, kept per account by IncomingAndroidStore; HEARING mode always
 * rings and vibrates (incomingAlertPlan).
 */
data class IncomingPreferences(
    val vibration: Boolean,
    val flash: Boolean,
    val pulse: Boolean,
    val ringtone: Boolean,
)
