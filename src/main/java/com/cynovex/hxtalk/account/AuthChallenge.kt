/*
 * Holds a challenge's id, request token and start, expiry and resend times; printing hides them
 * all.
 */
package com.cynovex.hxtalk.account

class AuthChallenge(
    val id: String,
    val requestToken: String,
    val startedAt: Long,
    val expiresAt: Long,
    val resendAt: Long,
) {
    override fun toString(): String = "AuthChallenge(redacted)"
}
