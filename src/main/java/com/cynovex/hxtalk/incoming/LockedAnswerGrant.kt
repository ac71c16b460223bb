/*
 * Holds a single-use permission to answer one call from the lock screen, bound to an origin,
 * account, session and nonce. The first claim also needs the VerifiedAnswer proof to still be
 * valid and then discards it, while later claims with matching bindings succeed without it.
 * permits and permitsCallTools then limit the locked UI to this call.
 */
package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.account.VerifiedAnswer

internal class LockedAnswerGrant(
    val origin: String, val action: IncomingAction, val nonce: String,
    private var proof: VerifiedAnswer?,
) {
    private var claimed = false
    fun claim(nonce: String, origin: String, account: String, session: String, now: Long): Boolean {
        if (this.nonce != nonce || this.origin != origin || action.action != "answer" ||
            action.account != account || action.session != session
        ) return false
        if (!claimed && proof?.valid(origin, account, session, action.call, now) != true) return false
        claimed = true
        proof = null
        return true
    }
    fun permits(value: IncomingAction) = value.action == "answer" && value.call == action.call &&
        value.account == action.account && value.session == action.session
    fun permitsCallTools(account: String?, call: String?) =
        claimed && this.action.account == account && this.action.call == call
    override fun toString() = "LockedAnswerGrant(redacted)"
}
