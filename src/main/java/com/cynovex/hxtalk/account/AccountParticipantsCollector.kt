/*
 * Emits each calling state's participant accounts as a set, kept in call order with duplicates
 * merged, or an empty set when there is no call.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.FlowCollector

internal class AccountParticipantsCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<AccountCallingState> {
    override suspend fun emit(value: AccountCallingState) {
        collector.emit(value.call?.participants?.mapTo(linkedSetOf()) { it.account }.orEmpty())
    }
}
