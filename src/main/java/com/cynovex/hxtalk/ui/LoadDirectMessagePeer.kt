package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.MainActivity
import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.history.HistoryNavigation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the direct-message peer for id in the history selected by historyRequest.
 */
internal suspend fun loadDirectMessagePeer(account: AccountViewModel, historyRequest: String, id: String) = account.history(historyRequest).directMessagePeer(id)

/**
 * Opens what a message notification asked for through MainActivity's extras: the thread of the
 * message when the request is [owner]'s and the message is stored, else the messages section; then
 * clears both. [show] brings the history's page forward first. The message is read as the request
 * comes (MainActivity sets it first), so no pairing of the two flows ever sees a request without it.
 */
internal suspend fun openHistoryRequest(
    activity: MainActivity,
    account: AccountViewModel,
    owner: String,
    navigation: HistoryNavigation,
    show: () -> Unit,
): Nothing = activity.historyRequest.collect { request ->
    if (request == null) return@collect
    val message = activity.historyMessage.value
    val peer = if (request == owner && message != null) {
        runCatching { withContext(Dispatchers.IO) { loadDirectMessagePeer(account, request, message) } }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
    } else {
        null
    }
    show()
    if (peer != null) {
        navigation.openDirect(peer.id)
    } else {
        navigation.group = null
        navigation.section = "messages"
    }
    activity.historyRequest.value = null
    activity.historyMessage.value = null
}
