/*
 * Gives retry delays of 5 s, then 10 s, then 15 s for every later attempt. A larger `retryAfterMs`
 * replaces the delay. It returns null after 18 attempts, when `retryAfterMs` exceeds 60 s, or when
 * the delay would end past 180 s from the first call. `reset` starts over.
 */
package com.cynovex.hxtalk.speech

import kotlin.math.max
import kotlin.math.min

class SpeechAdmissionRecovery(
    private val now: () -> Long,
    private val delays: List<Long> = listOf(5_000, 10_000, 15_000),
    private val maximumMs: Long = 180_000,
    private val maximumAttempts: Int = 18,
) {
    private var started: Long? = null
    private var attempts = 0
    fun next(retryAfterMs: Long = 0): Long? {
        val current = now()
        val first = started ?: current.also { started = it }
        val delay = max(delays[min(attempts, delays.lastIndex)], retryAfterMs.coerceAtLeast(0))
        if (retryAfterMs > 60_000 || attempts >= maximumAttempts || current - first < 0 || current - first + delay > maximumMs) return null
        attempts++
        return delay
    }
    fun reset() { started = null; attempts = 0 }
}
