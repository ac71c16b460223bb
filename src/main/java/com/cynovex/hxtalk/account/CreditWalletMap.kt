/*
 * Turns a TestCreditState flow into a CreditWalletState flow. It collects the source through a
 * CreditWalletMapCollector, which converts each state as it arrives.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CreditWalletState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CreditWalletMap(
  private val source: Flow<TestCreditState>,
) : Flow<CreditWalletState> {
    override suspend fun collect(collector: FlowCollector<CreditWalletState>) {
        // Each collect call starts its own collection of the source.
        source.collect(
          CreditWalletMapCollector(
            downstream = collector,
          )
        )
    }
}
