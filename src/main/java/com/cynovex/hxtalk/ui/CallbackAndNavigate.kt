/*
 * Places a callback from a history entry and, only when that call returns without throwing, leaves
 * the history section and switches the demo to its conversation page; any failure comes back
 * inside the returned Result.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountViewModel
import com.cynovex.hxtalk.demo.DemoPage
import com.cynovex.hxtalk.demo.DemoViewModel
import com.cynovex.hxtalk.history.HistoryNavigation

internal suspend fun callbackAndNavigate(
    account: AccountViewModel,
    call: String,
    peer: String,
    navigation: HistoryNavigation,
    model: DemoViewModel,
) = runCatching { account.callbackFromHistory(call, peer) }
    .onSuccess {
        navigation.section = null
        model.demo.navigate(DemoPage.CONVERSATION)
    }
