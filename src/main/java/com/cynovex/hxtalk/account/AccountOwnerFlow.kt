/*
 * Exposes an account-state flow as a flow of owner accounts by wrapping each downstream collector
 * in AccountOwnerCollector.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AccountOwnerFlow(
    private val source: Flow<AccountState>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(AccountOwnerCollector(collector))
    }
}
