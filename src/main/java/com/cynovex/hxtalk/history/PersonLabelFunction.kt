package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState

/**
 * Binds the database and name maps so historyLabel can be passed as a plain person-to-label
 * function.
 */
internal class PersonLabelFunction(
    private val database: HistoryDatabase,
    private val localNames: Map<String, String>,
    private val resolvedNames: MutableState<Map<String, String>>,
) : (HistoryPerson) -> String {
    override fun invoke(person: HistoryPerson): String = historyLabel(database, localNames, resolvedNames.value, person)
}
