/*
 * Runs once after the next frame. It computes reads for the visible rows of the open group and
 * queues them off the main thread. It refreshes receipts only while reads are still pending, then
 * suspends until cancelled.
 */
package com.cynovex.hxtalk.history

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.WindowInfo
import com.cynovex.hxtalk.account.AccountViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

suspend fun visibleReadSync(
    database: HistoryDatabase,
    navigation: HistoryNavigation,
    selected: List<HistoryEntry>,
    window: WindowInfo,
    context: Context,
    account: AccountViewModel,
    visible: State<Set<String>>,
    recipient: MutableState<HistoryPerson?>,
) {
    // Wait for the next frame before reading the visible rows.
    withFrameNanos {}
    // focused is false when the window lacks focus and also whenever a compose recipient is set.
    val reads = DirectMessageStates.visibleReads(
        owner = database.owner,
        group = navigation.group,
        rows = selected,
        visible = visible.value,
        resumed = true,
        focused = window.isWindowFocused && recipient.value == null,
    )
    if (reads.isNotEmpty()) {
        val shouldRefresh = withContext(Dispatchers.IO) {
            database.queueReads(reads)
            database.pendingReads().isNotEmpty()
        }
        if (shouldRefresh) {
            DirectMessageReceipts.refresh(
                context,
                database.owner,
                account.configuredOrigin!!,
            )
        }
    }
    // Keeps the caller's coroutine alive until it is cancelled, so the read pass runs once per
    // launch.
    awaitCancellation()
}
