/*
 * Checks a credits response from the server and turns it into a TestCreditBalance. Any failed
 * check throws IllegalStateException and any missing required key a JSONException, which load in
 * TestCreditController catches as a failure and marks the controller disabled.
 */
@file:JvmName("TestCreditControllerKt")

package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.ui.TestCreditBalance
import com.cynovex.hxtalk.ui.TestCreditUsage
import java.math.BigDecimal
import org.json.JSONObject

fun parseTestCredits(value: JSONObject, account: String): TestCreditBalance {
    check(
        value.getString("mode") == "test" &&
            value.getString("account_id") == account &&
            value.getString("tariff_per_minute") == "5",
    )
    // At most three packages, each of 100, 180 or 400 credits; duplicates collapse in the set, and
    // a missing array gives only 100.
    val offers = value.optJSONArray("test_topup_packages")?.let {
        check(it.length() <= 3)
        List(it.length()) { index ->
            it.getJSONObject(index).getInt("credits").also { amount ->
                check(amount in setOf(100, 180, 400))
            }
        }.toSet()
    } ?: setOf(100)
    val usage = value.getJSONArray("usage")
    check(usage.length() <= 40)
    // An absent measurement_pending falls back to measurement_incomplete; topup_allowed false
    // empties topupAmounts and turns off halfCreditTopup, which needs test_reward_topup to be
    // exactly the string 0.5, so 0.50 does not enable it.
    return TestCreditBalance(
        account = account,
        version = value.getLong("version"),
        daily = value.decimal("daily"),
        test = value.decimal("test"),
        total = value.decimal("total"),
        resetAt = value.getLong("reset_at"),
        paused = value.getBoolean("paused"),
        incomplete = value.getBoolean("measurement_incomplete"),
        usage = List(usage.length()) { index ->
            usage.getJSONObject(index).let {
                val kind = it.getString("kind")
                check(kind in setOf("stt", "tts", "topup"))
                TestCreditUsage(
                    kind,
                    BigDecimal(it.getString("seconds")),
                    BigDecimal(it.getString("credits")),
                    it.getBoolean("complete"),
                )
            }
        },
        measurementPending = value.optBoolean("measurement_pending", value.getBoolean("measurement_incomplete")),
        measurementUnavailable = value.optBoolean("measurement_unavailable", false),
        rewarded = value.decimal("rewarded"),
        purchased = value.decimal("purchased"),
        dailyGrant = BigDecimal(value.optString("daily_grant", "10")).also {
            // daily_grant defaults to 10 and must be above 0 and at most 100.
            check(it.signum() > 0 && it <= BigDecimal("100"))
        },
        topupAmounts = offers.takeIf { value.optBoolean("topup_allowed", true) }.orEmpty(),
        halfCreditTopup = value.optString("test_reward_topup", "") == "0.5" && value.optBoolean("topup_allowed", true),
        sttTariff = BigDecimal(value.optString("stt_tariff_per_minute", "5")).also {
            // Per-minute tariffs default to 5 and must be above 0 and at most 1000.
            check(it.signum() > 0 && it <= BigDecimal("1000"))
        },
        ttsTariff = BigDecimal(value.optString("tts_tariff_per_minute", "5")).also {
            check(it.signum() > 0 && it <= BigDecimal("1000"))
        },
        rewardedLimitReached = value.optBoolean("rewarded_limit_reached", false),
    )
}

/**
 * Accepts only non-negative values of at most 24 significant digits; 12.50 has precision 4.
 */
private fun JSONObject.decimal(key: String): BigDecimal =
    BigDecimal(getString(key)).also { check(it.signum() >= 0 && it.precision() <= 24) }
