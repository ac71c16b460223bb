/*
 * Decides whether a failed read-confirmation run should be retried.
 */
package com.cynovex.hxtalk.history

import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthIoKind
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthStatus
import kotlinx.coroutines.TimeoutCancellationException

object DirectMessageRecovery {
    fun retry(error: Exception, attempt: Int): Boolean {
        // With runAttemptCount, runs 0 and 1 may retry, so at most three runs happen.
        if (attempt >= 2) return false
        // Retry on timeout, 408, 429, 5xx, or non-TLS network failures.
        return when (error) {
            is TimeoutCancellationException -> true
            is AuthStatus -> error.status == 408 ||
                error.status == 429 ||
                error.status in 500..599
            is AuthFailure -> error.problem == AuthProblem.NETWORK &&
                error.network?.io != AuthIoKind.TLS
            else -> false
        }
    }
}
