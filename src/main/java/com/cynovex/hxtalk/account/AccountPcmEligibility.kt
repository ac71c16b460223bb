package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.call.authPcmEligible

/**
 * PCM eligibility decision.
 */
internal class AccountPcmEligibility {
    /** Returns the caption context that PCM upload may use for the current call, account and media. */
    fun eligible(
        call: AccountCallingState,
        auth: AccountState,
        media: CallState,
        caption: AuthCaptionContext,
    ): AuthCaptionContext? = authPcmEligible(caption, call, auth.profile?.account, media)
}
