/*
 * Opens sync sockets, sends call commands and fetches media tickets for a call.
 */
package com.cynovex.hxtalk.account

import org.json.JSONException

interface AccountCallWire {
    suspend fun open(): AccountCallSocket
    suspend fun command(action: String, call: String?, targets: List<String>, mode: String, operation: String): AccountCall?
    @Throws(AuthStatus::class, JSONException::class)
    suspend fun ticket(call: String): AccountMediaTicket
}
