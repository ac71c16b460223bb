package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CreditWalletState
import kotlinx.coroutines.flow.FlowCollector

// Maps each TestCreditState to a CreditWalletState; the paused flag is only
// taken from a balance that belongs to the current owner.
internal class CreditWalletMapCollector<T>(
  private val downstream: FlowCollector<CreditWalletState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit(
      run {
        // Every value must be a TestCreditState; other types throw ClassCastException.
        val result = (value as TestCreditState).run {
          	// paused stays null both when balance is null and when its account differs from owner.
          	CreditWalletState(
            owner = owner,
            paused = balance?.takeIf { state -> state.account == owner }?.paused,
            disabled = disabled,
          )
          }

        result
      }
    )
}
