/*
 * Sorts exceptions from room and auth calls into a TextRoomFault category and decides whether a
 * failure is worth retrying. The branches are checked in order, so RoomFailure and AuthFailure are
 * classified before the plain IO exception types.
 */
@file:JvmName("TextRoomDiagnosticsKt")

package com.cynovex.hxtalk.conversations

import com.cynovex.hxtalk.account.AuthFailure
import com.cynovex.hxtalk.account.AuthIoKind
import com.cynovex.hxtalk.account.AuthProblem
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

fun textRoomFault(error: Exception): TextRoomFault = when {
    // Status 401 or 403 counts as authorization, and any other RoomFailure status counts as HTTP.
    error is RoomFailure && error.status in setOf(401, 403) -> TextRoomFault.AUTHORIZATION
    error is RoomFailure -> TextRoomFault.HTTP
    error is AuthFailure && error.problem == AuthProblem.SESSION -> TextRoomFault.AUTHORIZATION
    // A missing network detail or an unlisted io kind falls back to NETWORK.
    error is AuthFailure && error.problem == AuthProblem.NETWORK -> when (error.network?.io) {
        AuthIoKind.TLS -> TextRoomFault.TLS
        AuthIoKind.DNS -> TextRoomFault.DNS
        AuthIoKind.CONNECT -> TextRoomFault.CONNECT
        AuthIoKind.SOCKET_TIMEOUT -> TextRoomFault.TIMEOUT
        AuthIoKind.EOF -> TextRoomFault.EOF
        else -> TextRoomFault.NETWORK
    }
    error is AuthFailure && error.problem == AuthProblem.RESPONSE -> TextRoomFault.RESPONSE
    error is AuthFailure -> TextRoomFault.OTHER
    error is SSLException -> TextRoomFault.TLS
    error is SocketTimeoutException -> TextRoomFault.TIMEOUT
    error is UnknownHostException -> TextRoomFault.DNS
    error is ConnectException -> TextRoomFault.CONNECT
    error is EOFException -> TextRoomFault.EOF
    // This branch must stay below its subclasses, or they would all map to NETWORK.
    error is IOException -> TextRoomFault.NETWORK
    else -> TextRoomFault.RESPONSE
}

fun transientTextRoomFailure(error: Exception): Boolean = when {
    // A RoomFailure is judged by status alone, so 503 is retried and 404 is not; TLS and
    // authorization faults are never transient.
    error is RoomFailure -> error.status in setOf(408, 429, 500, 502, 503, 504)
    else -> textRoomFault(error) in setOf(
        TextRoomFault.NETWORK,
        TextRoomFault.TIMEOUT,
        TextRoomFault.DNS,
        TextRoomFault.CONNECT,
        TextRoomFault.EOF,
    )
}
