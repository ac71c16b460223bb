/*
 * Carries a media-server join ticket and accepts it only for one fixed server, room and pair of
 * identities, inside a narrow time window, with a token of three dot-separated base64url segments.
 */
package com.cynovex.hxtalk.call

/**
 * With now = 1000, issuedAt must lie in 880..1030 and expiresAt must be above 1005 and no more
 * than 120 s after issuedAt.
 */
class StagingTicket(
    val serverUrl: String,
    val room: String,
    val identity: String,
    val participantToken: String,
    val issuedAt: Long,
    val expiresAt: Long
) {
    // Times are in seconds; the ticket must be fresh and short-lived.
    fun isValid(now: Long) = serverUrl == "wss://media.example" &&
        room == "hx-first-audio-test" &&
        identity in setOf("test-phone-1", "test-phone-2") &&
        issuedAt >= now - 120 && issuedAt <= now + 30 &&
        expiresAt > now + 5 && expiresAt - issuedAt in 1..120 &&
        participantToken.length in 20..16_000 &&
        participantToken.matches(Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
    override fun toString() = "StagingTicket(REDACTED)"
}
