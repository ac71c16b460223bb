/*
 * Lowers remote gain to 0.25 while any owner, compared by identity, reports active playback, and
 * ramps it back to 1.0 once the last owner stops. Each change bumps epoch and cancels the pending
 * ramp, so a stale ramp stops applying gain. Reset and close go straight to full gain. After
 * close, playback calls do nothing.
 */
package com.cynovex.hxtalk.call

import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RemoteAudioDucking(
    private val scope: CoroutineScope,
    private val setGain: (Double) -> Unit,
) {
    private val owners: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
    private var gain = 1.0
    private var epoch = 0L
    private var restore: Job? = null
    private var closed = false

    private fun apply(value: Double) {
        gain = value
        setGain(value)
    }

    fun playback(owner: Any, active: Boolean) {
        if (closed) return
        // Activating an owner twice, or removing an owner that is absent, changes nothing and
        // returns early.
        val changed = if (active) owners.add(owner) else owners.remove(owner)
        if (!changed) return
        epoch += 1
        restore?.cancel()
        restore = null
        if (owners.isNotEmpty()) {
            apply(DUCK_GAIN)
            return
        }
        val version = epoch
        val from = gain
        // Ramp linearly back to full gain in six 40 ms steps.
        restore = scope.launch {
            for (step in 1..6) {
                delay(40)
                if (closed || epoch != version || owners.isNotEmpty()) return@launch
                // Starting from 0.25, step 3 sets 0.25 + 0.75 × 3/6 = 0.625.
                apply(from + (1.0 - from) * step / 6.0)
            }
        }
    }

    fun reset() {
        epoch += 1
        restore?.cancel()
        restore = null
        owners.clear()
        apply(1.0)
    }

    fun close() {
        if (closed) return
        reset()
        closed = true
    }

    companion object {
        const val DUCK_GAIN = 0.25
    }
}
