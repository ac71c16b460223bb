/*
 * Holds one account's credit balance, split into daily, test, rewarded and purchased parts,
 * together with usage entries and tariff and top-up settings; construction rejects any
 * inconsistent combination of these values.
 */
package com.cynovex.hxtalk.ui

import java.math.BigDecimal

/**
 * measurementPending defaults to the incomplete flag, so callers set it only when the two should
 * differ.
 */
data class TestCreditBalance(
    val account: String,
    val version: Long,
    val daily: BigDecimal,
    val test: BigDecimal,
    val total: BigDecimal,
    val resetAt: Long,
    val paused: Boolean,
    val incomplete: Boolean,
    val usage: List<TestCreditUsage>,
    val measurementPending: Boolean = incomplete,
    val measurementUnavailable: Boolean = false,
    val rewarded: BigDecimal = BigDecimal.ZERO,
    val purchased: BigDecimal = BigDecimal.ZERO,
    val dailyGrant: BigDecimal = BigDecimal.TEN,
    val topupAmounts: Set<Int> = setOf(100),
    val halfCreditTopup: Boolean = false,
    val sttTariff: BigDecimal = BigDecimal("5"),
    val ttsTariff: BigDecimal = BigDecimal("5"),
    val rewardedLimitReached: Boolean = false
) {
    init {
        // Parts are non-negative, total is their sum, and the balance is paused exactly when nothing is left.
        require(listOf(daily, test, rewarded, purchased).all { it >= BigDecimal.ZERO })
        // compareTo ignores scale, so parts 5.0 and 5 with a total of 10.00 pass, where equals
        // would fail.
        require(total.compareTo(daily + test + rewarded + purchased) == 0)
        require(paused == (total.signum() == 0))
    }
}
