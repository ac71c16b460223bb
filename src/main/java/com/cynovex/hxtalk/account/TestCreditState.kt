/*
 * Immutable snapshot of a test credit account's display state, including an optional pending
 * top-up amount.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.ui.TestCreditBalance
import java.math.BigDecimal

data class TestCreditState(
    val owner: String? = null,
    val balance: TestCreditBalance? = null,
    val busy: Boolean = false,
    val unavailable: Boolean = false,
    val disabled: Boolean = false,
    val pendingTopup: BigDecimal? = null,
)
