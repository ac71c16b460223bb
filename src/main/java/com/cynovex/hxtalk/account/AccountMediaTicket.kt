/*
 * Holds a call's media URL and token, and toString hides every field.
 */
package com.cynovex.hxtalk.account

class AccountMediaTicket(
    val call: String,
    val url: String,
    val token: String,
    val canPublish: Boolean = true,
) {
    override fun toString(): String = "AccountMediaTicket(redacted)"
}
