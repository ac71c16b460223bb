/*
 * Keeps an in-memory journal of call-setup events, bucketed by trace, with both the number of
 * traces and the rows per trace capped. Both methods are synchronized on the instance.
 */
package com.cynovex.hxtalk.account

internal class CallSetupJournalBuffer(
    private val capacity: Int = 384,
    private val traces: Int = 4,
) {
    private data class Row(val utc: Long, val monotonic: Long, val text: String)
    private val rows = LinkedHashMap<String, MutableList<Row>>()
    init {
        require(capacity in 1..512)
        require(traces in 1..capacity)
    }

    @Synchronized
    fun add(stage: CallSetupStage, trace: String, elapsed: Long, utc: Long, monotonic: Long) {
        // Input that fails these checks is dropped silently.
        if (!Regex("none|[0-9a-f]{12}").matches(trace) || elapsed !in 0..86_400_000L ||
            utc < 0 || monotonic < 0
        ) return
        // A new trace beyond `traces` evicts the earliest-inserted trace, following LinkedHashMap
        // insertion order.
        if (trace !in rows && rows.size >= traces) rows.remove(rows.keys.first())
        val list = rows.getOrPut(trace) { mutableListOf() }
        // With the defaults this is 384 / 4 = 96 rows, so a full non-"none" bucket drops row 48.
        val quota = capacity / traces
        // A full bucket drops its oldest row for "none", otherwise a middle row so the trace's start is kept.
        if (list.size >= quota) list.removeAt(if (trace == "none") 0 else quota / 2)
        list += Row(
            utc,
            monotonic,
            "event=${stage.name} trace=$trace elapsed_ms=$elapsed utc_ms=$utc mono_ms=$monotonic",
        )
    }

    @Synchronized
    fun snapshot(now: Long): String = rows.values.flatten()
        .filter { now - it.utc in 0..86_400_000L }
        .sortedBy { it.monotonic }
        .joinToString("\n", postfix = "\n") { it.text }
}
