/*
 * Starts phone verification for a number, optionally as a resend; may throw AuthFailure.
 */
package com.cynovex.hxtalk.account

interface FirebasePhoneGateway {
    @Throws(AuthFailure::class)
    fun start(phone: String, resend: Boolean = false): FirebasePhoneRequest
    fun clear()
}
