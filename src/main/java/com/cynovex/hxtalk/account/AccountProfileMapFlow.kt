package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Account profile map flow.
 *
 * @property flow Source account state flow, mapped to the profile's account.
 */
internal class AccountProfileMapFlow(
    private val flow: Flow<AccountState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect {
            // A signed-out state emits null, so collectors see the sign-out instead of keeping the
            // last account.
            val value = it.profile?.account
            collector.emit(value)
        }
    }
}
