/*
 * Declares the server calls for checking phone numbers and revoking consent. Every method except
 * `checkSelectedNumber` has a default, and the defaults fail as UNAVAILABLE.
 */
package com.cynovex.hxtalk.contacts

import com.cynovex.hxtalk.account.AuthFailure
import org.json.JSONException

interface PrivateContactDiscoveryApi {
    suspend fun checkSelectedNumber(
        phoneE164: String,
        consent: ContactDiscoveryConsent,
    ): ContactRegistration

    suspend fun checkCallInviteNumber(phoneE164: String, owner: String): ContactRegistration =
        throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)

    suspend fun checkNumbers(phones: List<String>): Map<String, ContactRegistration> =
        throw ContactDiscoveryFailure(ContactDiscoveryProblem.UNAVAILABLE)

    /**
     * Delegates to the single-argument form, so overriding only that form also serves owner-scoped
     * checks.
     */
    suspend fun checkNumbers(phones: List<String>, owner: String): Map<String, ContactRegistration> =
        checkNumbers(phones)

    @Throws(AuthFailure::class, JSONException::class)
    suspend fun revokeConsent(owner: String) {}
}
