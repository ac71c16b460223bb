/*
 * Carries account, device and session ids, access and refresh tokens, their expiry times and a
 * new-account flag; printing hides them all.
 */
package com.cynovex.hxtalk.account

class AuthGrant(
    val account: String,
    val device: String,
    val session: String,
    val access: String,
    val refresh: String,
    val accessExpires: Long,
    val sessionExpires: Long,
    val newAccount: Boolean,
) {
    override fun toString(): String = "AuthGrant(redacted)"
}
