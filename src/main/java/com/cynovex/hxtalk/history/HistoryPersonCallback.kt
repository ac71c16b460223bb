/*
 * Binds the row's group so onCallback receives it with each person's id.
 */
package com.cynovex.hxtalk.history

fun personCallback(
    onCallback: (String, String) -> Unit,
    row: HistoryEntry,
): (HistoryPerson) -> Unit = {
    person -> onCallback(row.group, person.id)
}
