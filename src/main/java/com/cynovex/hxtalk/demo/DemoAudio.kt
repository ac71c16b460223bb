package com.cynovex.hxtalk.demo

object DemoAudio {
    fun begin(state: DemoState): DemoState {
        // TEXT mode starts with textOnly set and both mutes off; other modes start with both
        // muted.
        val barriers = state.preferences.mode == ParticipationMode.TEXT
        return state.copy(
            textOnly = barriers,
            microphoneMuted = !barriers,
            speakerMuted = !barriers,
        )
    }

    /**
     * Both mutes are always set opposite to the new textOnly value, as in begin.
     */
    fun toggleTextOnly(state: DemoState): DemoState =
        if (state.textOnly) {
            state.copy(textOnly = false, microphoneMuted = true, speakerMuted = true)
        } else {
            state.copy(textOnly = true, microphoneMuted = false, speakerMuted = false)
        }
}
