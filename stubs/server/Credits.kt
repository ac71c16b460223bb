/* Test-credit part of the stub server (stand-in for the account server's credit wallet, /auth/v1/credits):
 * a daily grant, test top-ups and rewarded half credits, and speech use metered at 5 credits a minute
 * while the account's media is connected in a call (the calls part tells it who is connected). A wallet
 * at zero is paused. See StubServer.kt. */
package stub.server

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.ZoneOffset
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object Credits : Area {
    val DAILY = BigDecimal("10")
    val HALF = BigDecimal("0.5")
    val PACKAGES = listOf(100, 180, 400)
    const val TARIFF = 5
    const val REWARDS_A_DAY = 10

    class Use(val kind: String, var ms: Long = 0, var credits: BigDecimal = BigDecimal.ZERO, var complete: Boolean = true) {
        /** What the metered time came to, charged or not (a paused wallet pays nothing). */
        var due: BigDecimal = BigDecimal.ZERO
        var since = 0L
    }

    class Wallet(val account: String) {
        var daily = DAILY
        var test = BigDecimal.ZERO
        var rewarded = BigDecimal.ZERO
        var purchased = BigDecimal.ZERO
        var version = 1L
        var resetAt = nextReset()
        var rewards = 0
        val usage = ArrayDeque<Use>()
        var running: Use? = null
        val operations = mutableMapOf<String, BigDecimal>()
        val total: BigDecimal get() = daily + test + rewarded + purchased
        val paused: Boolean get() = total.signum() == 0

        fun record(use: Use) { usage.addFirst(use); while (usage.size > 40) usage.removeLast() }

        /** Takes up to [amount] from the buckets (daily first); returns what was taken. */
        fun take(amount: BigDecimal): BigDecimal {
            var left = amount.min(total)
            val taken = left
            for (bucket in 0..3) {
                val have = when (bucket) { 0 -> daily; 1 -> rewarded; 2 -> test; else -> purchased }
                val part = have.min(left)
                when (bucket) { 0 -> daily -= part; 1 -> rewarded -= part; 2 -> test -= part; else -> purchased -= part }
                left -= part
            }
            if (taken.signum() > 0) version++
            return taken
        }

        fun json(): JSONObject = JSONObject()
            .put("mode", "test").put("account_id", account).put("tariff_per_minute", "$TARIFF")
            .put("version", version).put("daily", daily.toPlainString()).put("test", test.toPlainString())
            .put("rewarded", rewarded.toPlainString()).put("purchased", purchased.toPlainString())
            .put("total", total.toPlainString()).put("reset_at", resetAt).put("paused", paused)
            .put("measurement_incomplete", false).put("measurement_pending", false).put("measurement_unavailable", false)
            .put("usage", jsonArray(usage.map {
                JSONObject().put("kind", it.kind).put("seconds", BigDecimal(it.ms).movePointLeft(3).toPlainString())
                    .put("credits", it.credits.toPlainString()).put("complete", it.complete)
            }))
            .put("test_topup_packages", jsonArray(PACKAGES.map { JSONObject().put("credits", it) }))
            .put("daily_grant", DAILY.toPlainString()).put("topup_allowed", true).put("test_reward_topup", HALF.toPlainString())
            .put("stt_tariff_per_minute", "$TARIFF").put("tts_tariff_per_minute", "$TARIFF")
            .put("rewarded_limit_reached", rewards >= REWARDS_A_DAY)
    }

    private val wallets = mutableMapOf<String, Wallet>()

    override fun reset() = wallets.clear()

    /** Midnight UTC after the server's now, in epoch seconds. */
    private fun nextReset(): Long = LocalDate.ofEpochDay(Calls.now() / 86_400_000).plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC)

    /** The account's wallet, with the day's grant renewed once the reset time has passed. */
    fun wallet(account: String): Wallet = wallets.getOrPut(account) { Wallet(account) }.also {
        if (Calls.now() / 1000 >= it.resetAt) {
            it.daily = DAILY; it.rewards = 0; it.resetAt = nextReset(); it.version++
        }
    }

    fun paused(account: String) = wallet(account).paused

    /**
     * Meters media time up to now: a running use goes on for each account in [connected], the others'
     * uses end, and new ones start. Returns the accounts whose wallet paused or resumed meanwhile.
     */
    fun meter(connected: Set<String>): Set<String> {
        val now = Calls.now()
        val flipped = mutableSetOf<String>()
        for (account in (connected + wallets.filterValues { it.running != null }.keys)) {
            val wallet = wallet(account)
            val was = wallet.paused
            wallet.running?.let { use ->
                // A paused wallet publishes no speech, so its time isn't metered.
                if (!wallet.paused) use.ms += now - use.since
                use.since = now
                val due = BigDecimal(use.ms * TARIFF).divide(BigDecimal(60_000), 4, RoundingMode.HALF_UP)
                use.credits += wallet.take(due - use.due)
                use.due = due
                if (account !in connected) { use.complete = true; wallet.running = null }
            }
            if (account in connected && wallet.running == null) {
                wallet.running = Use("stt", complete = false).also { it.since = now; wallet.record(it) }
            }
            if (wallet.paused != was) flipped += account
        }
        return flipped
    }

    override fun handle(req: Req): MockResponse? {
        req.match("GET", "/auth/v1/credits")?.let {
            return json(wallet(Accounts.session(req).account.id).json())
        }
        req.match("POST", "/auth/v1/credits/test-topup")?.let {
            val wallet = wallet(Accounts.session(req).account.id)
            val operation = req.json.text("operation_id")
            val amount = runCatching { BigDecimal(req.json.get("credits").toString()) }.getOrElse { refuse(400, "credits") }
            if (!Regex("[0-9a-f-]{36}").matches(operation)) refuse(400, "operation_id")
            // The same operation retried is answered again without a second top-up.
            wallet.operations[operation]?.let { done ->
                if (done.compareTo(amount) != 0) refuse(409, "operation_reused")
                return json(wallet.json())
            }
            val reward = amount.compareTo(HALF) == 0
            if (!reward && PACKAGES.none { amount.compareTo(BigDecimal(it)) == 0 }) refuse(422, "credits")
            if (reward && wallet.rewards >= REWARDS_A_DAY) refuse(429, "reward_limit")
            val was = wallet.paused
            if (reward) { wallet.rewarded += HALF; wallet.rewards++ } else wallet.test += amount
            wallet.operations[operation] = amount
            wallet.record(Use("topup", credits = amount))
            wallet.version++
            if (was) Calls.walletChanged(wallet.account)
            return json(wallet.json())
        }
        return null
    }
}
