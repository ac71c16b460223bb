/*
 * Returns a labeling function that reads resolvedNames at each call, so later name updates apply.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState

fun resolver(
    database: HistoryDatabase,
    localNames: Map<String, String>,
    resolvedNames: MutableState<Map<String, String>>,
): (HistoryPerson) -> String = { person: HistoryPerson ->
    historyLabel(database, localNames, resolvedNames.value, person)
}
