/*
 * Pushes the current call, auth and media state into the viewModel's soniox object on each call:
 * first whether a link exists and the online flag, then a context built from authSpeechDecision's
 * binding and stop flag plus microphone and hearing flags. Nothing is sent when soniox is null.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CallState

internal class AccountSpeechSync(
    private val viewModel: AccountViewModel
) {
    suspend operator fun invoke(
        call: AccountCallingState,
        auth: AccountState,
        media: CallState,
        caption: AuthCaptionContext,
        link: AuthCaptionContext?
    ) {
        val captionCall = call.call
        val captionMe = auth.profile?.account
        val speechDecision = authSpeechDecision(
            caption, call, captionMe, media
        )
        viewModel.soniox?.links(link != null, call.online)
        viewModel.soniox?.context(
            value = speechDecision.binding,
            mic = media.microphoneEnabled &&
                !media.microphoneBusy &&
                !media.audioInterrupted,
            hear = captionCall?.participants
                ?.firstOrNull { it.account == captionMe }?.mode == "HEARING",
            stop = speechDecision.stop,
            audioAvailable = !media.audioInterrupted
        )
    }
}
