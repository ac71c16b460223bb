/*
 * Marks a draft's pending record done without blocking the caller: invoking launches in the given
 * scope and calls pendingDone with the draft's first element on the IO dispatcher.
 */
package com.cynovex.hxtalk.history

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MarkPendingDoneAction(
    private val scope: CoroutineScope,
    private val database: HistoryDatabase,
    private val draft: Triple<String, HistoryPerson, String>
) : () -> Unit {
    override fun invoke() {
        scope.launch { withContext(Dispatchers.IO) { database.pendingDone(draft.first) } }
    }
}
