/*
 * Runs two coroutines that share the construction time. One calls sample with 1, 2 and 3 at 2, 8
 * and 20 seconds, unless the status is already CONNECTED. The other waits for CONNECTED, cancels
 * and joins the first, then calls sample(4).
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Samples at fixed offsets after start until connected, then once more (as sample 4) after connecting.
class SetupProbeSchedule(scope: CoroutineScope, state: StateFlow<CallState>, clock: () -> Long, sample: suspend (Int) -> Unit) : AutoCloseable {
    private val started = clock()
    /**
     * Each wait is measured from the start time, so if sample(1) ends at 3 s the next wait is 5 s,
     * and a target that has already passed runs at once.
     */
    private val setup: Job = scope.launch { for ((index, target) in listOf(2_000L, 8_000L, 20_000L).withIndex()) { delay((target - (clock() - started)).coerceAtLeast(0L)); if (state.value.status == ConnectionStatus.CONNECTED) break; sample(index + 1) } }
    private val ready = scope.launch { state.first { it.status == ConnectionStatus.CONNECTED }; setup.cancelAndJoin(); sample(4) }
    override fun close() { setup.cancel(); ready.cancel() }
}
