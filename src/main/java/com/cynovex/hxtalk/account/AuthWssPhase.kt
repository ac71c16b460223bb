/*
 * Lifecycle stage a diagnostic was recorded in, logged by name.
 */
package com.cynovex.hxtalk.account

internal enum class AuthWssPhase {
    OPEN,
    CLOSING,
    CLOSED,
    FAILURE,
    LOCAL_CANCEL,
    FRAME_REJECTED,
    CONTEXT_REJECTED,
    RENEWAL_FAILED,
    RENEWAL_FALLBACK,
}
