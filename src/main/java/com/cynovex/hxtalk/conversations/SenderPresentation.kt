/*
 * Describes how a sender is presented; both the participation mode and the voice default to
 * unknown.
 */
package com.cynovex.hxtalk.conversations

import com.cynovex.hxtalk.demo.ParticipationMode

data class SenderPresentation(
    val mode: ParticipationMode? = null,
    val voice: SenderVoice = SenderVoice.UNSPECIFIED,
)
