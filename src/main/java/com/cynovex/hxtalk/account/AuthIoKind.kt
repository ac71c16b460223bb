/*
 * Classifies an I/O failure, such as TLS, DNS, timeout or cancellation, for diagnostics.
 */
package com.cynovex.hxtalk.account

enum class AuthIoKind {
    TLS,
    DNS,
    CONNECT,
    SOCKET_TIMEOUT,
    EOF,
    HTTP_PROTOCOL,
    SOCKET,
    INTERRUPTED_IO,
    CANCELLED_OR_DEADLINE,
    OTHER_IO,
}
