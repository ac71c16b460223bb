/*
 * Holds the account flow's step, busy flag, phone and email inputs, profile, retry seconds and
 * problem.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.registration.PhoneCountry

data class AccountState(
    val step: AccountStep = AccountStep.RESTORE,
    val busy: Boolean = false,
    val country: PhoneCountry = PhoneCountry.HR,
    val phoneInput: String = "",
    val phone: String = "",
    val emailInput: String = "",
    val profile: AuthProfile? = null,
    val retrySeconds: Int = 0,
    val problem: AuthProblem? = null,
) {
    /**
     * Keeps phone, email and profile values out of logs.
     */
    override fun toString(): String = "AccountState(step=$step,busy=$busy,values=redacted)"
}
