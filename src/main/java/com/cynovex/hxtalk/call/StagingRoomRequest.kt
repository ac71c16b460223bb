/*
 * Checks that an API origin is a bare https origin with no user info, query, fragment or path, and
 * that room and credential match fixed patterns. toString hides all three values.
 */
package com.cynovex.hxtalk.call

import java.net.URI

class StagingRoomRequest(
    val apiOrigin: String,
    val room: String,
    val credential: String
) {
    val isValid: Boolean get() = try {
        val uri = URI(apiOrigin)
        uri.scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            uri.path.orEmpty() in setOf("", "/") &&
            (uri.port == -1 || uri.port in 1..65535) &&
            room matches Regex("hx-[a-z0-9-]{1,40}") &&
            credential matches Regex("[a-f0-9]{64}")
    } catch (_: Exception) {
        false
    }
    override fun toString() = "StagingRoomRequest(REDACTED)"
}
