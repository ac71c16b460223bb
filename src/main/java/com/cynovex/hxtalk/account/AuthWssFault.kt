/*
 * Fault categories; some are picked by name via valueOf on network io categories, so renaming one
 * breaks that lookup.
 */
package com.cynovex.hxtalk.account

internal enum class AuthWssFault {
    NONE,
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
    OTHER,
    AUTHORIZATION,
    REMOTE_CLOSE,
    LOCAL_CANCEL,
    ACTIVITY,
    TRANSCRIPT,
    TEXT_FRAME,
    CONTEXT,
}
