/*
 * Reduces call flags to one status, testing them in fixed priority order.
 */
package com.cynovex.hxtalk.incoming

internal object IncomingCallStatusPolicy {
    fun state(ended: Boolean, confirmed: Boolean, available: Boolean, opening: Boolean, failure: Boolean): IncomingCallStatus = when {
        ended -> IncomingCallStatus.ENDED
        opening -> IncomingCallStatus.OPENING
        confirmed && available -> IncomingCallStatus.INCOMING
        // For example, confirmed but unavailable with no failure gives VERIFYING; with failure
        // set, UNCONFIRMED.
        !failure -> IncomingCallStatus.VERIFYING
        else -> IncomingCallStatus.UNCONFIRMED
    }
}
