/*
 * Builds an incoming-call hint from push data, yielding null if the type tag, any of the four ids
 * or expires_at is missing or invalid.
 */
package com.cynovex.hxtalk.incoming

import java.util.UUID

/** A data-only push hint for an incoming call. */
data class IncomingPushHint(
    val event: String,
    val call: String,
    val account: String,
    val session: String,
    val expires: Long,
) {
    override fun toString(): String = "IncomingPushHint(redacted)"

    companion object {
        fun parse(data: Map<String, String>): IncomingPushHint? = runCatching {
            require(data["type"] == "hx_call_alert_v1")
            fun id(name: String): String {
                val value = data.getValue(name)
                // Only the canonical form passes: UUID.fromString then toString yields lowercase
                // hyphenated text, so uppercase ids fail.
                require(UUID.fromString(value).toString() == value)
                return value
            }
            IncomingPushHint(
                id("event_id"),
                id("call_id"),
                id("account_id"),
                id("session_id"),
                data.getValue("expires_at").toLong().also { require(it > 0) },
            )
        }.getOrNull()
    }
}
