/*
 * Collects up to three recipients from history entries, distinct by id, excluding the owner and
 * blank ids, in first-seen order.
 */
package com.cynovex.hxtalk.history

object HistoryParticipants {
    fun recipients(owner: String, entries: List<HistoryEntry>): List<HistoryPerson> =
        entries
            .flatMap { it.people }
            .filter { it.id != owner && it.id.isNotBlank() }
            .distinctBy { it.id }
            .take(3)
}
