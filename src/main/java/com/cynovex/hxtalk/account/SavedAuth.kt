/*
 * Holds one account's saved login; copy can replace only refresh, onboarding and pending, and
 * toString hides every field.
 */
package com.cynovex.hxtalk.account

class SavedAuth(
    val origin: String,
    val account: String,
    val device: String,
    val session: String,
    val refresh: String,
    val onboarding: AccountStep,
    val pending: Rotation? = null,
) {
    fun copy(
        refresh: String = this.refresh,
        onboarding: AccountStep = this.onboarding,
        pending: Rotation? = this.pending,
    ): SavedAuth = SavedAuth(origin, account, device, session, refresh, onboarding, pending)

    override fun toString(): String = "SavedAuth(redacted)"
}
