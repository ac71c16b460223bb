/*
 * Maps speech connection and account setup errors to SpeechFault categories. speechNetworkFault
 * inspects the exception's cause chain. speechSetupFailure turns HTTP status errors and account
 * network failures into a SpeechSetupFailure carrying a fault and, where known, the status, a
 * retryable flag and a delay in milliseconds.
 */
@file:JvmName("SpeechRecoveryKt")

package com.cynovex.hxtalk.speech

import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthIoKind
import com.cynovex.hxtalk.account.AuthProblem
import com.cynovex.hxtalk.account.AuthStatus
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal fun speechNetworkFault(error: Throwable): SpeechFault {
    // Covers the error and at most three causes, and stops early when a cause refers back to its
    // own exception.
    val causes = generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }.take(4).toList()
    // The order of the checks sets priority, so an SSLException that wraps a ConnectException is
    // reported as NETWORK_TLS.
    return when {
        causes.any { it is SSLException } -> SpeechFault.NETWORK_TLS
        causes.any { it is UnknownHostException } -> SpeechFault.NETWORK_DNS
        causes.any { it is ConnectException } -> SpeechFault.NETWORK_CONNECT
        causes.any { it is SocketTimeoutException } -> SpeechFault.NETWORK_TIMEOUT
        causes.any { it is EOFException } -> SpeechFault.NETWORK_EOF
        else -> SpeechFault.NETWORK_OTHER
    }
}

/**
 * A status of 401 or 403 means AUTHORIZATION and any other status means CONFIGURATION. Only the
 * listed statuses are retryable. The retry-after seconds are clamped to 0..86400 and multiplied by
 * 1000, so 120 becomes 120000, and a null value gives 0.
 */
internal fun speechSetupFailure(error: Exception): SpeechSetupFailure = when(error) {
    is AuthStatus -> SpeechSetupFailure(
        if (error.status in setOf(401, 403)) SpeechFault.AUTHORIZATION else SpeechFault.CONFIGURATION,
        error.status,
        error.status in setOf(408, 409, 429, 500, 502, 503, 504),
        (error.retryAfterSeconds ?: 0L).coerceIn(0, 86_400L) * 1000,
    )
    is AuthFailure -> when(error.problem) {
        AuthProblem.SESSION -> SpeechSetupFailure(SpeechFault.AUTHORIZATION)
        AuthProblem.NETWORK -> {
            val fault = when(error.network?.io) {
                AuthIoKind.TLS -> SpeechFault.NETWORK_TLS
                AuthIoKind.DNS -> SpeechFault.NETWORK_DNS
                AuthIoKind.CONNECT -> SpeechFault.NETWORK_CONNECT
                AuthIoKind.SOCKET_TIMEOUT -> SpeechFault.NETWORK_TIMEOUT
                AuthIoKind.EOF -> SpeechFault.NETWORK_EOF
                else -> SpeechFault.NETWORK_OTHER
            }
            // TLS failures and a missing network detail are not retryable, and a missing detail
            // maps to NETWORK_OTHER.
            SpeechSetupFailure(fault, retryable = error.network?.io in setOf(
                AuthIoKind.DNS, AuthIoKind.CONNECT, AuthIoKind.SOCKET_TIMEOUT,
                AuthIoKind.EOF, AuthIoKind.SOCKET, AuthIoKind.INTERRUPTED_IO,
                AuthIoKind.CANCELLED_OR_DEADLINE,
            ))
        }
        else -> SpeechSetupFailure(SpeechFault.CONFIGURATION)
    }
    else -> SpeechSetupFailure(SpeechFault.CONFIGURATION)
}
