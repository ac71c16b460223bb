/*
 * Carries one action on an incoming call, bound to its account and session.
 */
package com.cynovex.hxtalk.incoming

data class IncomingAction(
    val action: String,
    val call: String,
    val account: String,
    val session: String,
    val target: String? = null,
    val targetName: String? = null,
)
