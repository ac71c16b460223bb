package com.cynovex.hxtalk.history

import android.content.Context
import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.incoming.IncomingReplyAttempt

/** Keeps the owner's quick reply to an incoming call among the calls, confirmed once the server took it. */
fun Context.archiveQuickReply(
    origin: String,
    account: String,
    call: AccountCall?,
    attempt: IncomingReplyAttempt,
    confirmed: Boolean,
) = HistoryDatabase.get(this, origin, account).quickReply(
    attempt.call,
    attempt.operation,
    attempt.text,
    call?.participants?.map { HistoryPerson(it.account, it.displayName) } ?: listOf(HistoryPerson(account)),
    confirmed,
)
