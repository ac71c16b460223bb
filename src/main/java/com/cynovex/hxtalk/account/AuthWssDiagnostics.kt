/*
 * Maps an error and close code to an AuthWssFault and writes debug marks for channel events.
 * authWssMark rejects unknown channels or events and logs codes outside 100..4999 as null.
 */
package com.cynovex.hxtalk.account

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Branch order sets priority: a local cancel wins, then authorization codes, then error type, e.g.
 * code 4401 with an IOException yields AUTHORIZATION.
 */
internal fun authWssFault(error: Throwable?, code: Int? = null, localCancel: Boolean = false): AuthWssFault = when {
    localCancel -> AuthWssFault.LOCAL_CANCEL
    code in setOf(401, 403, 4401, 4403) -> AuthWssFault.AUTHORIZATION
    error is AuthFailure && error.network != null -> AuthWssFault.valueOf(error.network.io.name)
    error is IOException -> AuthWssFault.valueOf(authNetworkDiagnostic("", error, 0L, false).io.name)
    error is CancellationException -> AuthWssFault.CANCELLED_OR_DEADLINE
    // With no error, a close code in 1000..4999 counts as a remote close; null or 100..999 falls
    // through to NONE.
    error == null && code in 1000..4999 -> AuthWssFault.REMOTE_CLOSE
    error == null -> AuthWssFault.NONE
    else -> AuthWssFault.OTHER
}

internal fun authWssMark(channel: String, event: String, code: Int? = null) {
    require(channel == "call" || channel == "text")
    require(event == "renewal_requested" || event == "renewal_ready" || event == "renewal_failed" || event == "ready" || event == "closed" || event == "failure" || event == "context_rejected")
    // runCatching keeps a logging failure from reaching the caller.
    runCatching {
        Log.d("HxAuthWss", "channel=$channel event=$event code=${code?.takeIf { it in 100..4999 }}")
    }
}
