package com.cynovex.hxtalk.registration

import com.cynovex.hxtalk.demo.ParticipationMode

/** Profile changes exclude the phone number; it is changed through a separate challenge. */
internal data class ProfileUpdate(
    val name: String,
    val mode: ParticipationMode,
)
