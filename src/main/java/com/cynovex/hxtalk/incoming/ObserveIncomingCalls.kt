package com.cynovex.hxtalk.incoming

import android.content.Context
import com.cynovex.hxtalk.account.AccountCallingState

internal fun observeIncomingCalls(
    context: Context,
    account: String?,
    calls: AccountCallingState?,
    origin: String,
) {
    // Failures in observed are swallowed; a null calls state reports no call and offline. Without
    // an account there is nothing to observe.
    if (account != null) runCatching {
        IncomingRuntime.observed(
            context,
            account,
            calls?.call,
            calls?.online == true,
            origin,
        )
    }
}
