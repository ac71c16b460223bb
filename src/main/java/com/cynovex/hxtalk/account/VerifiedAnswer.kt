/*
 * Carries the result of checking an answer to one call, and tells whether that result may still be
 * used for a given origin, account, session and call.
 */
package com.cynovex.hxtalk.account

class VerifiedAnswer(
    val origin: String,
    val account: String,
    val session: String,
    val call: AccountCall,
    private val checkedAt: Long,
    private val deadline: Long,
    val ownProfile: AuthProfile? = null,
    val device: String? = null,
) {
    /**
     * All five identifiers must match exactly. Only a short window counts: with checkedAt 1000, a
     * now from 1000 to 6000 passes if it is also below deadline. The call must be incoming for
     * this account.
     */
    fun valid(origin: String, account: String, session: String, call: String, now: Long): Boolean =
        this.origin == origin &&
            this.account == account &&
            this.session == session &&
            this.call.id == call &&
            now >= checkedAt &&
            now - checkedAt <= 5_000 &&
            now < deadline &&
            this.call.incoming(account)

    override fun toString(): String = "VerifiedAnswer(redacted)"
}
