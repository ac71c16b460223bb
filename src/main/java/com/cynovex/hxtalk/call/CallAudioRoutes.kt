/*
 * Derives call-screen route state from a CallState: the selected route, whether choosing is
 * allowed, and the speaker button.
 */
package com.cynovex.hxtalk.call

object CallAudioRoutes {
    fun selected(state: CallState): AudioRoute? = state.audioRoutes.firstOrNull { it.id == state.selectedAudioRoute }
    fun canChoose(state: CallState) = state.status == ConnectionStatus.CONNECTED && state.audioRoutes.isNotEmpty() && !state.audioInterrupted
    fun speaker(state: CallState): SpeakerRouteControl {
        val selectedSpeaker = selected(state)?.kind == AudioDeviceKind.SPEAKER
        val speaker = state.audioRoutes.firstOrNull { it.kind == AudioDeviceKind.SPEAKER }
        val hasOtherRoute = state.audioRoutes.any { it.kind != AudioDeviceKind.SPEAKER }
        // The button is disabled when the speaker is selected and no other route exists to leave
        // to; the id passed on is null whenever the speaker is selected.
        val enabled = canChoose(state) && speaker != null && (!selectedSpeaker || hasOtherRoute)
        return SpeakerRouteControl(enabled, selectedSpeaker, speaker?.id?.takeIf { !selectedSpeaker })
    }
}
