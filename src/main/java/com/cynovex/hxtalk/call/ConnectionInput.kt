/*
 * Checks a server URL and token before connecting, returning the first problem found or null.
 */
package com.cynovex.hxtalk.call

import java.net.URI

object ConnectionInput {
    /** Valida solo input strettamente necessari al trasporto. */
    fun validate(serverUrl: String, token: String): CallError? {
        val uri = runCatching { URI(serverUrl.trim()) }.getOrNull()
        // An omitted port parses as -1 and passes; an explicit 0 fails, as does any query,
        // fragment or user info.
        val validUrl = uri != null && uri.scheme == "wss" && !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null &&
            uri.port != 0 && uri.port <= 65535
        return when {
            !validUrl -> CallError.INVALID_URL
            token.isBlank() -> CallError.MISSING_TOKEN
            else -> null
        }
    }
}
