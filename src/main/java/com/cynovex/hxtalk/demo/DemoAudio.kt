package com.cynovex.hxtalk.demo

object DemoAudio {
    fun begin(state: DemoState): DemoState {
        // TEXT mode starts with textOnly set and both mutes off; other modes start with both
        // muted.
        val barriers = state.preferences.mode == ParticipationMode.TEXT
        return state.copy(
            textOnly = barriers,
            microphone = barriers,
            sound = barriers,
        )
    }

    /**
     * Both mutes are always set opposite to the new textOnly value, as in begin.
     */
    fun toggleTextOnly(state: DemoState): DemoState =
        if (state.textOnly) {
            state.copy(textOnly = false, microphone = false, sound = false)
        } else {
            state.copy(textOnly = true, microphone = true, sound = true)
        }
}
