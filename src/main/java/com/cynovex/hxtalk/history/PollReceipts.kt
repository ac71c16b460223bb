/*
 * Polls message statuses every five seconds for as long as the calling coroutine scope stays
 * active.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.WindowInfo
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.account.AuthStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollReceipts(
    window: WindowInfo,
    receiptIds: List<String>,
    account: AccountViewModel,
    database: HistoryDatabase,
    recipient: MutableState<HistoryPerson?>,
) {
    while (isActive) {
        // Refreshes only while the window is focused, no recipient is selected and there are ids
        // to check; otherwise the loop just waits.
        if (window.isWindowFocused && recipient.value == null && receiptIds.isNotEmpty()) {
            try {
                account.refreshMessageStatuses(database, receiptIds)
            } catch (error: CancellationException) {
                // Rethrown so that cancellation stops the loop instead of being swallowed by the
                // catch-all below.
                throw error
            } catch (error: AuthStatus) {
                // A 404 status ends polling for good, while other auth statuses wait for the next
                // round.
                if (error.status == 404) return
            } catch (_: Exception) {
                // Other failures are ignored; polling continues.
            }
        }
        delay(5000L)
    }
}
