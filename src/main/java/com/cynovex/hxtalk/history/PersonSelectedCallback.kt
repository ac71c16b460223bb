/*
 * Adapts a group-and-person-id callback to take a person, pairing it with the captured entry's
 * group.
 */
package com.cynovex.hxtalk.history

internal class PersonSelectedCallback(
    private val onCallback: (String, String) -> Unit,
    private val latest: HistoryEntry,
) : (HistoryPerson) -> Unit {
    override fun invoke(person: HistoryPerson) {
        val p = person
        onCallback(latest.group, p.id)
    }
}
