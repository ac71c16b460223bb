/*
 * Reads the account, session and event ids from a direct-message push data map. parse returns null
 * if the type field differs or if any id is missing or is not a canonical UUID. toString keeps the
 * ids out of logs.
 */
package com.cynovex.hxtalk.history

import java.util.UUID

data class DirectMessagePushHint(
    val account: String,
    val session: String,
    val event: String,
) {
    override fun toString() = "DirectMessagePushHint(redacted)"

    companion object {
        const val TYPE = "hx_direct_message_v1"

        fun parse(data: Map<String, String>): DirectMessagePushHint? =
            runCatching {
                require(data["type"] == TYPE)
                DirectMessagePushHint(
                    account = data.getValue("account_id").requireUuid(),
                    session = data.getValue("session_id").requireUuid(),
                    event = data.getValue("event_id").requireUuid(),
                )
            }.getOrNull()

        /**
         * The round trip through UUID must return the same string, so upper-case forms fail.
         */
        private fun String.requireUuid(): String =
            apply { require(UUID.fromString(this).toString() == this) }
    }
}
