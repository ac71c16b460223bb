/*
 * Wraps historyDelete as a no-argument callback that deletes by the captured entry's group, using
 * the bound scope, database, section and problem state.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class DeleteAction(
    private val latest: HistoryEntry,
    private val scope: CoroutineScope,
    private val database: HistoryDatabase,
    private val section: String,
    private val problem: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only the entry's group is forwarded; its other fields are unused here.
        val s = latest
        historyDelete(
            scope,
            database,
            section,
            problem,
            s.group,
        )
    }
}
