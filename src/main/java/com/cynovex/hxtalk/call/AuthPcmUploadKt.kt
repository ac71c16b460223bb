/*
 * Returns the caption context only when its call is the online, held, active call for the same
 * user, the user may join it, and media is connected with the microphone enabled, not busy and not
 * interrupted; otherwise null.
 */
@file:JvmName("AuthPcmUploadKt")

package com.cynovex.hxtalk.call

import com.cynovex.hxtalk.account.AccountCallingState
import com.cynovex.hxtalk.account.AuthCaptionContext

internal fun authPcmEligible(
    caption: AuthCaptionContext?,
    call: AccountCallingState,
    account: String?,
    media: CallState,
): AuthCaptionContext? =
    caption?.takeIf {
        val current = call.call
        current != null &&
            call.online &&
            call.held &&
            current.id == it.call &&
            account == it.user &&
            current.status == "active" &&
            current.mayJoin(it.user) &&
            media.status == ConnectionStatus.CONNECTED &&
            media.microphoneEnabled &&
            !media.microphoneBusy &&
            !media.audioInterrupted
    }
