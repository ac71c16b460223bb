/*
 * Queues the current message text and operation for a peer. On success it clears the recipient and
 * any problem, then opens the direct conversation with that peer. Any failure other than
 * cancellation sets a fixed user-facing problem text instead.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState
import com.cynovex.hxtalk.account.AccountViewModel
import java.util.concurrent.CancellationException

internal suspend fun sendHistoryMessage(
    account: AccountViewModel,
    peer: HistoryPerson,
    navigation: HistoryNavigation,
    message: MutableState<String>,
    operation: MutableState<String>,
    recipient: MutableState<HistoryPerson?>,
    problem: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        account.queueHistoryMessage(peer, message.value, operation.value)
        // Reached only if queueing did not throw, so a failed send leaves the recipient selected.
        recipient.value = null
        problem.value = null
        navigation.openDirect(peer.id)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        problem.value = "Poruka nije potvrđena. Provjerite vezu. Ako poslužitelj još nije nadograđen, poruke izvan poziva nisu dostupne."
    } finally {
        // Runs on success, failure and cancellation alike, so the sending flag never stays set.
        sending.value = false
    }
}
