/*
 * A fault with an optional code and a retry hint, defaulting to not retryable.
 */
package com.cynovex.hxtalk.speech

data class SpeechSetupFailure(
    val fault: SpeechFault,
    val code: Int? = null,
    val retryable: Boolean = false,
    val retryAfterMs: Long = 0
)
