/*
 * Returns the next retry delay from the list, one per attempt, or null once every delay has been
 * used within a rolling minute; reset clears the count.
 */
package com.cynovex.hxtalk.speech

internal class SpeechRecovery(
    private val now: () -> Long,
    private val delays: List<Long> = listOf(2_000L, 5_000L),
) {
    private val attempts = ArrayDeque<Long>()
    fun next(): Long? {
        val instant = now()
        // Attempts older than a minute no longer count against the budget.
        while (attempts.isNotEmpty() && instant - attempts.first() >= 60_000L) attempts.removeFirst()
        // With the defaults, the first two attempts within 60 seconds get 2000 and 5000, and the
        // third gets null.
        if (attempts.size >= delays.size) return null
        val delay = delays[attempts.size]
        attempts.addLast(instant)
        return delay
    }
    fun reset() = attempts.clear()
}
