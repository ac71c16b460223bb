/*
 * Decides whether the preparation view for an incoming answer action is shown. It first rejects on
 * the action, owner, screen, auth, account and call-state flags, then judges the current call and
 * media.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountCallingState
import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.call.ConnectionStatus
import com.cynovex.hxtalk.incoming.IncomingAction

internal object AnswerPreparationPolicy {
    fun visible(
        action: IncomingAction?,
        self: String,
        ownerMatches: Boolean,
        allowedScreen: Boolean,
        authFailed: Boolean,
        state: AccountCallingState?,
        media: CallState,
    ): Boolean {
        // A blank self skips the account check, and a null state passes every state flag.
        if (
            action?.action != "answer" ||
            !ownerMatches ||
            !allowedScreen ||
            authFailed ||
            (self.isNotBlank() && self != action.account) ||
            state?.ending == true ||
            state?.problem != null ||
            state?.mediaRetryRequired == true ||
            state?.leaveRetryRequired == true
        ) {
            return false
        }
        val call = state?.call
        return when {
            // A matching call that has ended always hides the view.
            call?.id == action.call && call.terminal -> false
            // With no state, or a call that is not held, the view is shown.
            !(state?.held ?: false) -> true
            // A held call stays visible only while its media is healthy
            // and it is not yet prepared.
            call?.id != action.call ||
                media.error != null ||
                media.status == ConnectionStatus.ERROR ||
                media.audioInterrupted ||
                media.signalingInterrupted ||
                media.audioResumeRequired -> false

            else -> !CallPreparationPolicy.ready(state, action.account, media)
        }
    }
}
