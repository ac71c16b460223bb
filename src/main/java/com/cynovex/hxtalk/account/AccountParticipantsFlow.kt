/*
 * Exposes a calling-state flow as a flow of participant account sets; each collect runs the source
 * through a new AccountParticipantsCollector.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AccountParticipantsFlow(
    private val source: Flow<AccountCallingState>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(AccountParticipantsCollector(collector))
    }
}
