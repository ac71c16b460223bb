/*
 * Adapts accountCreditCallContext into a three-argument suspend function. From the account state
 * it passes only the profile's account, which is null when there is no profile.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.call.CreditCallContext

internal class CreditCallContextFunction :
  suspend (AccountCallingState, AccountState, CallState) -> CreditCallContext {
    override suspend fun invoke(
      state: AccountCallingState,
      auth: AccountState,
      media: CallState,
    ): CreditCallContext =
      accountCreditCallContext(state, auth.profile?.account, media)
}
