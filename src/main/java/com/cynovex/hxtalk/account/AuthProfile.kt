/*
 * Holds the account, the phone, an optional email and an optional display name; printing hides
 * every field.
 */
package com.cynovex.hxtalk.account

class AuthProfile(
    val account: String,
    val phone: String,
    val email: String?,
    val displayName: String? = null,
) {
    override fun toString(): String = "AuthProfile(redacted)"
}
