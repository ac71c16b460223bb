/*
 * Outcomes of a phone-verification request: code sent, verified with a token, or failed.
 */
package com.cynovex.hxtalk.account

sealed interface FirebasePhoneEvent {
    data object CodeSent : FirebasePhoneEvent
    class Verified(val token: String) : FirebasePhoneEvent {
        override fun toString() = "FirebasePhoneEvent.Verified(redacted)"
    }
    class Failed(val problem: AuthProblem) : FirebasePhoneEvent
}
