/*
 * Screen state; by default there is no account, no problem and an empty history.
 */
package com.cynovex.hxtalk.incoming

data class IncomingUiState(
    val account: String? = null,
    val history: List<CallNotice> = emptyList(),
    val problem: String? = null,
)
