/*
 * An open sync channel with an optional change-hint stream.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.channels.ReceiveChannel

interface AccountCallSocket {
    val changes: ReceiveChannel<Unit>? get() = null
    suspend fun sync(): AccountCallSnapshot
    fun close()
}
