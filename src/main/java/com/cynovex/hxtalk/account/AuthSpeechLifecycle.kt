/*
 * Decides from caption, account call and media state whether speech may stay bound to the current
 * call, and picks the microphone status label for the media state. Both are pure functions built
 * from ordered conditions, so the first matching condition decides the result.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CallError
import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.call.ConnectionStatus
import com.cynovex.hxtalk.speech.SpeechBinding
import com.cynovex.hxtalk.speech.SpeechStop

fun authSpeechDecision(
    caption: AuthCaptionContext?,
    call: AccountCallingState,
    user: String?,
    media: CallState,
): AuthSpeechDecision {
    val current = call.call
    // Checks run in priority order, so a missing or mismatched user reports SESSION_CHANGED even
    // when the call has also ended.
    val reason = when {
        user == null || (caption != null && caption.user != user) ->
            SpeechStop.SESSION_CHANGED
        !call.held || current == null || current.terminal -> SpeechStop.CALL_ENDED
        !current.mayJoin(user) -> SpeechStop.NOT_AUTHORIZED
        caption == null || caption.call != current.id -> SpeechStop.CONTEXT_CHANGED
        current.status != "active" || media.status != ConnectionStatus.CONNECTED ->
            SpeechStop.MEDIA_UNAVAILABLE
        else -> null
    }
    // The !! assertions hold because a null reason means caption and current passed every null
    // check above. When a binding is made, stop still defaults to CONTEXT_CHANGED.
    return AuthSpeechDecision(
        binding = if (reason == null) SpeechBinding(
            caption = caption!!,
            members = current!!.participants
                .filter { it.status == "joined" }
                .map { it.account }
                .toSet(),
        ) else null,
        stop = reason ?: SpeechStop.CONTEXT_CHANGED,
    )
}

/**
 * Interruption outranks a microphone error, which outranks a pending toggle. While busy, the label
 * names the opposite of the current enabled state.
 */
fun authMicrophoneLabel(media: CallState, initialHearing: Boolean): String = when {
    media.audioInterrupted -> "Mikrofon privremeno pauziran"
    media.error == CallError.MICROPHONE -> "Mikrofon nije dostupan"
    media.microphoneBusy -> if (media.microphoneEnabled) "Isklju\u010divanje mikrofona\u2026" else "Uklju\u010divanje mikrofona\u2026"
    media.status == ConnectionStatus.CONNECTING &&
        initialHearing &&
        !media.microphoneEnabled -> "Uklju\u010divanje mikrofona\u2026"
    media.microphoneEnabled -> "Mikrofon uklju\u010den"
    else -> "Mikrofon isklju\u010den"
}
