/*
 * Stateless checks on CallState: keep the call screen while a call is owned or a session exists,
 * and allow microphone changes only when connected, not busy and not interrupted.
 */
package com.cynovex.hxtalk.call

internal object CallInteractionPolicy {
    fun keepCallScreen(
        ownedCall: Boolean,
        media: CallState,
    ): Boolean = ownedCall || media.hasSession

    fun canChangeMicrophone(media: CallState): Boolean =
        media.status == ConnectionStatus.CONNECTED &&
            !media.microphoneBusy &&
            !media.audioInterrupted
}
