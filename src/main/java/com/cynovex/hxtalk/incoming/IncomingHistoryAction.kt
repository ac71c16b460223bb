/*
 * Validates a tap on a call-history notification. The feed must belong to the given account and
 * session and hold exactly one unexpired notice for this call whose peer is not the account
 * itself. It then returns an IncomingAction; the message action is also limited to missed and
 * reply notices.
 */
package com.cynovex.hxtalk.incoming

object IncomingHistoryAction {
    fun canMessage(kind: String): Boolean = kind in setOf("missed", "reply")

    fun resolve(
        action: String,
        call: String,
        notice: String,
        account: String,
        session: String,
        feed: IncomingFeed
    ): IncomingAction {
        require(action in setOf("callback", "message"))
        check(feed.identity.account == account && feed.identity.session == session)
        // single throws when zero or several notices match, so duplicate ids for one call also
        // fail.
        val row = feed.notices.single { it.id == notice && it.call == call && it.kind in setOf("missed", "reply", "rejected", "cancelled") }
        check(row.peer != account)
        check(row.expires > feed.serverTime)
        if (action == "message") {
            check(canMessage(row.kind))
        }
        return IncomingAction(action, call, account, session, row.peer, row.profileName)
    }
}
