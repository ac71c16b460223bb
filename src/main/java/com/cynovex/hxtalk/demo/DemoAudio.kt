package com.cynovex.hxtalk.demo

object DemoAudio {
    fun begin(state: DemoState): DemoState {
        // TEXT mode starts with textOnly set and both microphone and sound off; other modes start
        // with both on.
        val barriers = state.preferences.mode == ParticipationMode.TEXT
        return state.copy(
            textOnly = barriers,
            microphone = !barriers,
            sound = !barriers,
        )
    }

    /**
     * Microphone and sound are always set opposite to the new textOnly value, as in begin.
     */
    fun toggleTextOnly(state: DemoState): DemoState =
        if (state.textOnly) {
            state.copy(textOnly = false, microphone = true, sound = true)
        } else {
            state.copy(textOnly = true, microphone = false, sound = false)
        }
}
