package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountViewModel

/**
 * Looks up the direct-message peer for id in the history selected by historyRequest.
 */
internal suspend fun loadDirectMessagePeer(account: AccountViewModel, historyRequest: String, id: String) = account.history(historyRequest).directMessagePeer(id)
