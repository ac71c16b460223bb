/*
 * One usage entry: kind, measured seconds, charged credits and a completion flag.
 */
package com.cynovex.hxtalk.ui

import java.math.BigDecimal

data class TestCreditUsage(val kind: String, val seconds: BigDecimal, val credits: BigDecimal, val complete: Boolean)
