/*
 * An active verification streams its events on a channel, confirms a code, and must be closed.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.channels.ReceiveChannel

interface FirebasePhoneRequest {
    val events: ReceiveChannel<FirebasePhoneEvent>
    suspend fun confirm(code: String): String
    fun close()
}
