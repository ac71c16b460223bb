/*
 * Retries sending a history entry when it is clicked. It finds the one participant who is not the
 * database owner, then launches a coroutine that queues the entry's text for that peer through the
 * account view model. Any failure other than cancellation is shown to the user through the problem
 * state.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState
import com.cynovex.hxtalk.account.AccountViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HistoryRetryAction(
    private val row: HistoryEntry,
    private val scope: CoroutineScope,
    private val database: HistoryDatabase,
    private val account: AccountViewModel,
    private val retry: String,
    private val problem: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Retrying only works when exactly one participant besides the owner exists.
        val peer = row.people.singleOrNull { it.id != database.owner } ?: return
        scope.launch {
            try {
                // A null text is queued as an empty string.
                account.queueHistoryMessage(peer, row.text.orEmpty(), retry)
            } catch (error: CancellationException) {
                // Rethrowing lets the scope's cancellation propagate instead of being reported as
                // a failed send.
                throw error
            } catch (_: Exception) {
                problem.value = "Ponovno slanje trenuta\u010dno nije dostupno."
            }
        }
    }
}
