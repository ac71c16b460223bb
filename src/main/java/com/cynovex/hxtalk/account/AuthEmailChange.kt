/*
 * Pairs a change token with a phone challenge and an email challenge; printing hides them.
 */
package com.cynovex.hxtalk.account

class AuthEmailChange(
    val token: String,
    val phone: AuthChallenge,
    val email: AuthChallenge,
) {
    override fun toString(): String = "AuthEmailChange(redacted)"
}
