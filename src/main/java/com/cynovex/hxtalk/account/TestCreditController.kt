/*
 * Keeps one account's test-credit balance in a StateFlow, changed only by load, which refresh
 * calls directly and topup launches in scope. bind clears all state for a new owner, and a load
 * that returns after a rebind writes nothing.
 */
package com.cynovex.hxtalk.account

import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TestCreditController(
    private val scope: CoroutineScope,
    private val request: suspend (String, JSONObject?) -> JSONObject,
) {
    private val mutable = MutableStateFlow(TestCreditState())
    val state: StateFlow<TestCreditState> = mutable.asStateFlow()
    /**
     * Outstanding top-up as operation id and amount; the next topup resends it unchanged, even if
     * called with another amount.
     */
    private var pending: Pair<String, BigDecimal>? = null
    private var task: Job? = null
    // Bumped on every rebind so that responses for a previous owner are dropped.
    private var generation: Int = 0

    fun bind(owner: String?) {
        if (state.value.owner == owner) return
        generation += 1; task?.cancel(); task = null; pending = null
        mutable.value = TestCreditState(owner = owner)
    }

    suspend fun refresh() { load(null) }
    fun topup(amount: Int) = topup(BigDecimal(amount))
    fun topup(amount: BigDecimal) {
        val offers = state.value.balance
        val integral = runCatching { amount.intValueExact() }.getOrNull()
        // && binds tighter than ||: 50 always passes, 180 only if offered, and 0.5 fails
        // intValueExact, so it passes only by the half-credit branch, which compares by value so
        // 0.50 counts too.
        val allowed = integral != null && (integral in 1..100 || integral in offers?.topupAmounts.orEmpty()) || offers?.halfCreditTopup == true && !offers.rewardedLimitReached && amount.compareTo(BigDecimal("0.5")) == 0
        if (state.value.busy || state.value.owner == null || !allowed) return
        val next = pending ?: (UUID.randomUUID().toString() to amount).also { pending = it }
        task = scope.launch { load(next) }
    }
    private suspend fun load(operation: Pair<String, BigDecimal>?) {
        val owner = state.value.owner ?: return
        val id = generation
        // While disabled, refreshes are skipped but a top-up still runs, and its load clears the
        // flag.
        if (state.value.busy || state.value.disabled && operation == null) return
        mutable.value = state.value.copy(busy = true, disabled = false, pendingTopup = pending?.second)
        try {
            val body = operation?.let { JSONObject().put("operation_id", it.first).put("credits", it.second) }
            val path = if (body == null) "/auth/v1/credits" else "/auth/v1/credits/test-topup"
            val parsed = parseTestCredits(request(path, body), owner)
            if (state.value.owner == owner && id == generation) {
                if (operation != null) pending = null
                // With no balance yet current is -1, so any non-negative version is taken; equal
                // versions replace the balance and older ones are dropped.
                val current = state.value.balance?.version ?: -1L
                if (parsed.version >= current) {
                    mutable.value = state.value.copy(balance = parsed, disabled = false, pendingTopup = null)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of being caught below as a
            // failure.
            throw error
        } catch (error: AuthStatus) {
            if (state.value.owner == owner && id == generation) {
                if (error.status in setOf(403, 404)) {
                    mutable.value = state.value.copy(balance = null, unavailable = true)
                } else {
                    mutable.value = state.value.copy(disabled = true)
                }
                // Other statuses and other exceptions keep pending, so the next topup resends the
                // same operation id.
                if (error.status in setOf(401, 403, 404, 422, 429)) pending = null
            }
        } catch (error: Exception) {
            if (state.value.owner == owner && id == generation) {
                mutable.value = state.value.copy(disabled = true)
            }
        } finally {
            if (state.value.owner == owner && id == generation) {
                // A top-up still pending after a failure keeps its amount shown.
                mutable.value = state.value.copy(busy = false, pendingTopup = pending?.second)
            }
        }
    }
}
