/*
 * Holds one call participant's account, status, mode and optional flags.
 */
package com.cynovex.hxtalk.account

data class AccountParticipant(
    val account: String,
    val status: String,
    val mode: String?,
    val displayName: String? = null,
    val invitedBy: String? = null,
    val signalAvailable: Boolean? = null,
    val paused: Boolean = false,
) {
    /**
     * Leaves out account, display name and inviter, so logs show only status and mode.
     */
    override fun toString(): String = "AccountParticipant(status=$status,mode=$mode,identity=redacted)"
}
