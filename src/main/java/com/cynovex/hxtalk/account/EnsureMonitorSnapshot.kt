/*
 * Returns the call snapshot that the given socket's sync produces.
 */
package com.cynovex.hxtalk.account

internal suspend fun ensureMonitorSnapshot(
    socket: AccountCallSocket,
): AccountCallSnapshot {
    return socket.sync()
}
