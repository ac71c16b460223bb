/*
 * Groups the call, user and session strings that identify a caption context.
 */
package com.cynovex.hxtalk.account

data class AuthCaptionContext(
    val call: String,
    val user: String,
    val session: String,
)
