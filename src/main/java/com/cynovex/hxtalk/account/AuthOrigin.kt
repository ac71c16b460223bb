/*
 * Checks a configured server origin and returns it as a URL string; it throws AuthFailure with
 * CONFIGURATION when the string does not parse or is not allowed.
 */
package com.cynovex.hxtalk.account

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object AuthOrigin {
    fun validate(value: String, internetPilotEnabled: Boolean = false): String {
        val url = value.toHttpUrlOrNull() ?: throw AuthFailure(AuthProblem.CONFIGURATION)
        val host = url.host
        val octets = host.split(*charArrayOf()).map { it.toIntOrNull() }
        val privateIp = octets.size == 4 && octets.all { it in 0..255 } && (
            octets[0] == 10 ||
                (octets[0] == 172 && (octets[1] ?: -1) in 16..31) ||
                (octets[0] == 192 && octets[1] == 168) ||
                host == ""
            )
        // Requires HTTPS, no credentials, the root path only, and no query or fragment; the pilot
        // branch needs both the flag and an exact match on the raw input.
        val allowed = url.isHttps && url.username.isEmpty() && url.password.isEmpty() &&
            url.encodedPath == "/" && url.query == null && url.fragment == null &&
            (
                privateIp || host == "localhost" || host.endsWith(".test") ||
                    internetPilotEnabled && value == AuthTestProfiles.INTERNET_ORIGIN
                )
        if (!allowed) throw AuthFailure(AuthProblem.CONFIGURATION)
        return url.toString().trimEnd(*charArrayOf())
    }
}
