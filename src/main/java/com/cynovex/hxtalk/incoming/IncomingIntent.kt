/*
 * Holds one incoming-call intent's fields; the notice id may be absent.
 */
package com.cynovex.hxtalk.incoming

data class IncomingIntent(
    val call: String,
    val account: String,
    val session: String,
    val action: String,
    val notice: String?
)
