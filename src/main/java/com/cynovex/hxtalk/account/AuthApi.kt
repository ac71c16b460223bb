package com.cynovex.hxtalk.account

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException

/**
 * Classifies a failed auth request by its path and by the first four causes of the error,
 * with the duration clamped to 0..120000 ms.
 */
internal fun authNetworkDiagnostic(
    path: String,
    error: IOException,
    durationMs: Long,
    cancelled: Boolean
): AuthNetworkDiagnostic {
    val request = when {
        path == "/auth/v1/refresh" -> AuthRequestKind.REFRESH
        // Only a call id in UUID form maps to MEDIA_TICKET; other paths under calls fall through
        // to OTHER_AUTH.
        Regex("/auth/v1/calls/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/token").matches(path) -> AuthRequestKind.MEDIA_TICKET
        path == "/auth/v1/calls/command" -> AuthRequestKind.CALL_COMMAND
        path == "/auth/v1/calls/sync" -> AuthRequestKind.CALL_SYNC
        else -> AuthRequestKind.OTHER_AUTH
    }
    val io = sequence<Throwable> {
        var current: Throwable? = error
        // At most four throwables are inspected, counting the error itself.
        repeat(4) {
            val value = current ?: return@sequence
            yield(value)
            val next = value.cause
            // A throwable that is its own cause ends the walk.
            current = if (next === value) null else next
        }
    }.let { causes ->
        when {
            causes.any { it is SSLException } -> AuthIoKind.TLS
            causes.any { it is UnknownHostException } -> AuthIoKind.DNS
            causes.any { it is ConnectException } -> AuthIoKind.CONNECT
            causes.any { it is SocketTimeoutException } -> AuthIoKind.SOCKET_TIMEOUT
            causes.any { it is EOFException } -> AuthIoKind.EOF
            causes.any { it is ProtocolException } -> AuthIoKind.HTTP_PROTOCOL
            causes.any { it is SocketException } -> AuthIoKind.SOCKET
            cancelled -> AuthIoKind.CANCELLED_OR_DEADLINE
            causes.any { it is InterruptedIOException } -> AuthIoKind.INTERRUPTED_IO
            else -> AuthIoKind.OTHER_IO
        }
    }
    // For example, 250000 becomes 120000 and -5 becomes 0.
    return AuthNetworkDiagnostic(request, io, durationMs.coerceIn(0L, 120_000L))
}
/**
 * The round-trip equality rejects forms that fromString accepts but does not print back, such as
 * uppercase hex.
 */
internal fun authUuid(value: String): String = runCatching { UUID.fromString(value).toString() }.getOrNull()?.takeIf { it == value } ?: throw AuthFailure(AuthProblem.RESPONSE)
/**
 * Exactly 43 base64url characters with no padding.
 */
internal fun authCredential(value: String): String = value.takeIf { Regex("[A-Za-z0-9_-]{43}").matches(it) } ?: throw AuthFailure(AuthProblem.RESPONSE)
