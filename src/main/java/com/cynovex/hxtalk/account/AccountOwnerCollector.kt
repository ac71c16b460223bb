/*
 * Forwards each account state downstream as its profile's account, or null when there is no
 * profile.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.FlowCollector

internal class AccountOwnerCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        collector.emit(value.profile?.account)
    }
}
