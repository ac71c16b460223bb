/*
 * Checks the inspected call against the given account, session and call id, rejects a
 * still-incoming call, and returns the inviter; any failed check throws instead of returning a
 * person.
 */
package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.account.AuthStatus
import com.cynovex.hxtalk.history.HistoryPerson

/** Fail-closed reply preparation; details are verified before the call is rejected. */
internal class IncomingReplyPreparation(
    private val inspect: suspend () -> VerifiedIncoming,
    private val reject: suspend (String) -> Unit,
) {
    suspend fun prepare(call: String, account: String, session: String, operation: String): HistoryPerson {
        val value = inspect()
        val caller = validate(account, session, call, value)
        if (!value.incoming) return caller
        try {
            reject(operation)
            return caller
        } catch (state: AuthStatus) {
            // A 409 passes only if a fresh inspection still validates and shows the call no longer
            // incoming; other statuses rethrow.
            if (state.status != 409) throw state
        }
        val fresh = inspect()
        validate(account, session, call, fresh)
        check(!fresh.incoming)
        return caller
    }

    private fun validate(account: String, session: String, call: String, value: VerifiedIncoming): HistoryPerson {
        check(value.identity.account == account && value.identity.session == session && value.call.id == call)
        // single throws unless exactly one participant matches, so duplicates fail.
        val self = value.call.participants.single { it.account == account }
        check(value.call.caller != account && self.status in setOf("invited", "rejected", "timeout"))
        return value.call.participants.single { it.account == value.call.inviter(account) }
            .let { HistoryPerson(it.account, it.displayName) }
    }
}
