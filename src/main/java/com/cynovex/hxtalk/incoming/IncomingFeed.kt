package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.account.AccountCallIdentity

/**
 * Pairs an account call identity with a server time and call notices.
 */
data class IncomingFeed(
    val identity: AccountCallIdentity,
    val serverTime: Long,
    val notices: List<CallNotice>,
)
