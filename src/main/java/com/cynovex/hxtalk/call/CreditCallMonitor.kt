/*
 * Watches call context and wallet state and drives three independent reactions: binding and
 * polling the wallet for the current consumer, publishing a paused flag, and playing the
 * exhaustion cue. Both inputs are deduplicated and shared once inside one job, so every reaction
 * sees the latest value without resubscribing upstream.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Binds the wallet owner, refreshes it every [pollMs] while a connected call is active,
 * publishes the paused state and plays the exhaustion cue when it is due.
 */
class CreditCallMonitor(
    scope: CoroutineScope,
    contexts: Flow<CreditCallContext>,
    wallets: Flow<CreditWalletState>,
    bind: (String?) -> Unit,
    refresh: suspend () -> Unit,
    publication: (Boolean) -> Unit,
    play: suspend () -> Unit,
    private val pollMs: Long = 2000L,
) : AutoCloseable {
    private val job: Job = scope.launch {
        // A replay of one lets each collector launched below start from the latest context even if
        // it subscribes after the first emission.
        val context = contexts.distinctUntilChanged().shareIn(this, SharingStarted.Eagerly, 1)
        val wallet = wallets.distinctUntilChanged().shareIn(this, SharingStarted.Eagerly, 1)
        launch {
            context.map { it.consumer to it.sessionId.takeIf { c -> it.mediaConnected } }
                .distinctUntilChanged()
                .collectLatest { (owner, call) ->
                    bind(owner)
                    if (owner == null) return@collectLatest
                    refresh()
                    // Polling runs only while media is connected; collectLatest cancels this loop
                    // when the owner or connected session changes.
                    while (call != null) { delay(pollMs); refresh() }
                }
        }
        launch {
            context.combine(wallet) { c, w ->
                when {
                    // A null result publishes nothing; for example, with no consumer, connected
                    // media publishes nothing while disconnected media publishes false.
                    c.consumer == null -> if (c.mediaConnected) null else false
                    // A wallet with no owner yet waits, while one bound to another owner reports
                    // not paused.
                    c.consumer != w.owner -> if (w.owner == null) null else false
                    w.paused != null || w.disabled -> w.paused == true
                    else -> null
                }
            }.filterNotNull().distinctUntilChanged().collect(publication)
        }
        launch {
            var owner: String? = null
            var cue = CreditExhaustionCue()
            // Cue state is rebuilt whenever the consumer changes, so exhaustion tracking never
            // carries across owners.
            context.combine(wallet) { c, w -> c to w }.distinctUntilChanged().collectLatest { (c, w) ->
                if (owner != c.consumer) { owner = c.consumer; cue = CreditExhaustionCue() }
                // The paused value counts only when the wallet belongs to the current consumer;
                // otherwise the cue gets null.
                val paused = w.paused.takeIf { c.consumer != null && c.consumer == w.owner }
                // Because of collectLatest, a new context or wallet pair cancels a cue that is
                // still playing.
                if (cue.update(c.sessionId, paused, c.hearing, c.ownSessionUsefulnessActive)) play()
            }
        }
    }

    /**
     * Cancelling the job also stops the shared flows, since they run in its scope.
     */
    override fun close() = job.cancel()
}
