/*
 * Maps server status strings onto DirectMessageState and merges competing statuses so a message is
 * not demoted. It also reads direct-message identity from HistoryEntry rows. A row is direct when
 * its group starts with direct: and its kind is not speech. Its server id is the last key segment
 * when that is a canonical UUID, and pending rows give an operation id instead.
 */
package com.cynovex.hxtalk.history

import java.util.UUID

object DirectMessageStates {
    /**
     * Any value not listed, for example SENT, maps to SENT.
     */
    fun state(value: String) = when (value) {
        "QUEUED" -> DirectMessageState.SENDING
        "DELIVERED" -> DirectMessageState.DELIVERED
        "READ" -> DirectMessageState.READ
        "FAILED", "EXPIRED", "LOST" -> DirectMessageState.FAILED
        else -> DirectMessageState.SENT
    }
    private fun mergeRank(v: String) = when (state(v)) {
        DirectMessageState.READ -> 3
        DirectMessageState.DELIVERED -> 2
        DirectMessageState.SENT -> 1
        else -> 0
    }
    /**
     * Ties go to next. merge("FAILED", "QUEUED") gives QUEUED, while merge("READ", "FAILED") keeps
     * READ because 3 > 0.
     */
    fun merge(old: String, next: String) = if (mergeRank(old) > mergeRank(next)) old else next
    fun direct(row: HistoryEntry) =
        row.group.startsWith("direct:") && row.kind != "speech"

    fun serverId(row: HistoryEntry) =
        if (!direct(row) || row.kind == "direct_pending" || !row.key.startsWith("m:direct:")) null
        else row.key.substringAfterLast(':').takeIf {
            runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false)
        }

    fun operation(row: HistoryEntry) =
        if (row.kind == "direct_pending") row.key.substringAfterLast(':') else null

    fun outgoing(owner: String, row: HistoryEntry) =
        direct(row) && row.author == owner

    // Read receipts are emitted only for peer messages that are currently
    // displayed by a resumed, focused client in the active direct thread.
    fun visibleReads(
        owner: String,
        group: String?,
        rows: List<HistoryEntry>,
        visible: Set<String>,
        resumed: Boolean,
        focused: Boolean
    ) = if (!resumed || !focused || group?.startsWith("direct:") != true) emptyList()
    else rows.filter { it.group == group && it.author != owner && it.key in visible }
        .mapNotNull(::serverId).distinct()
}
