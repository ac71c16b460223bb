package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.history.HistoryPerson

/**
 * The people of the account's local history (calls and messages), newest first, without the own
 * account, one entry per account.
 */
internal fun loadPeers(account: AccountViewModel, self: String): List<HistoryPerson> {
    val history = account.history(self)
    return listOf("calls", "messages")
        .flatMap { history.browse(it, null, 500).rows }
        .sortedByDescending { it.created }
        .flatMap { it.people }
        .filter { it.id != self }
        .distinctBy { it.id }
}
