/*
 * Decides the call preparation phase from account and media state. ready requires the held call to
 * be joinable by self, media to be connected with no errors or interruptions, and the microphone
 * to match the participant's mode. visible holds while a held, live, problem-free joinable call is
 * not yet ready. next folds both checks into WAITING, SHOWING and FINISHED.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountCallingState
import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.call.ConnectionStatus

object CallPreparationPolicy {
    fun ready(
        state: AccountCallingState?,
        self: String,
        media: CallState
    ): Boolean {
        val current = state?.call ?: return false
        // Exactly one participant entry must match self; none or several mean not ready.
        val participant = current.participants.singleOrNull { it.account == self } ?: return false
        // The microphone must be on exactly when the participant is HEARING and not paused, so
        // HEARING but paused requires it off.
        return state.held &&
            !state.ending &&
            current.mayJoin(self) &&
            media.status == ConnectionStatus.CONNECTED &&
            !media.microphoneBusy &&
            !media.audioInterrupted &&
            !media.signalingInterrupted &&
            media.error == null &&
            media.microphoneEnabled == (participant.mode == "HEARING" && !participant.paused)
    }

    fun visible(
        state: AccountCallingState?,
        self: String,
        media: CallState,
        entered: Boolean
    ): Boolean {
        if (state == null || !state.held || state.ending || entered) return false
        if (state.call?.terminal == true) return false
        if (state.problem != null ||
            state.mediaRetryRequired ||
            state.leaveRetryRequired ||
            media.error != null ||
            media.status == ConnectionStatus.ERROR ||
            media.audioInterrupted ||
            media.signalingInterrupted ||
            media.audioResumeRequired
        ) return false
        state.call?.takeIf { it.mayJoin(self) } ?: return false
        return !ready(state, self, media)
    }

    fun next(
        previous: CallPreparationPhase,
        state: AccountCallingState?,
        self: String,
        media: CallState
    ): CallPreparationPhase {
        if (previous == CallPreparationPhase.FINISHED) return previous
        if (ready(state, self, media)) return CallPreparationPhase.FINISHED
        if (visible(state, self, media, entered = false)) return CallPreparationPhase.SHOWING
        // Leaving SHOWING without becoming ready still finishes, so preparation is not shown
        // twice.
        if (previous == CallPreparationPhase.SHOWING) return CallPreparationPhase.FINISHED
        return CallPreparationPhase.WAITING
    }
}
