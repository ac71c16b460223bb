/*
 * Returns the notice id to alert on for a verified call, or null when there is none or it differs
 * from the hint.
 */
package com.cynovex.hxtalk.incoming

internal object IncomingDirectAlert {
    fun event(
        value: VerifiedIncoming,
        account: String,
        session: String,
        call: String,
        hintedEvent: String?,
    ): String? {
        // This throws if the value belongs to another account, session or call.
        check(value.identity.account == account && value.identity.session == session && value.call.id == call)
        val receipt = value.noticeId ?: return null
        if (hintedEvent != null && hintedEvent != receipt) return null
        return receipt
    }
}
