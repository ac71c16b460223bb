/*
 * Decides whether the caller should hear ringback while the call still waits on others.
 */
package com.cynovex.hxtalk.account

object AccountRingbackPolicy {
    fun wanted(call: AccountCall?, self: String, mode: String, online: Boolean): Boolean =
        online && mode == "HEARING" && call?.caller == self &&
            call.status == "ringing" && !call.terminal &&
            call.participants.singleOrNull { it.account == self }?.status in setOf("accepted", "joined") &&
            call.participants.filter { it.account != self }.let { participants ->
                participants.any { it.status == "invited" } &&
                    participants.none { it.status in setOf("accepted", "joined") }
            }
}
