package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the row's group; nothing is deleted until the returned function is called.
 */
fun delete(
    row: HistoryEntry,
    scope: CoroutineScope,
    database: HistoryDatabase,
    section: String,
    problem: MutableState<String?>,
): () -> Unit = {
    historyDelete(scope, database, section, problem, row.group)
}
