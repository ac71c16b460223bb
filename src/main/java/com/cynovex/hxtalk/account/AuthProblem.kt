/*
 * Lists the failure categories that an AuthFailure reports; the chosen name becomes the exception
 * message.
 */
package com.cynovex.hxtalk.account

enum class AuthProblem {
    CONFIGURATION,
    NETWORK,
    PHONE,
    EMAIL,
    CODE,
    EXPIRED,
    WAIT,
    SESSION,
    STORAGE,
    RESPONSE,
    EMAIL_CHANGE_UNAVAILABLE,
    SIGNUP_FULL,
}
