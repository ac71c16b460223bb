/*
 * Carries a server-verified incoming call with the timestamps needed to judge it locally. incoming
 * holds only while the call is incoming for this account and the server time is before expires,
 * deadline adds IncomingContract.remainingMillis of expires and serverTime to requestStarted, and
 * callerName finds the inviter's display name among the participants.
 */
package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.account.AccountCall
import com.cynovex.hxtalk.account.AccountCallIdentity
import com.cynovex.hxtalk.account.AuthProfile

internal data class VerifiedIncoming(
    val identity: AccountCallIdentity,
    val call: AccountCall,
    val created: Long,
    val expires: Long,
    val serverTime: Long,
    val requestStarted: Long,
    val noticeId: String? = null,
    val ownProfile: AuthProfile? = null,
    val device: String? = null,
) {
    val incoming get() = call.incoming(identity.account) && expires > serverTime
    val deadline get() = requestStarted + IncomingContract.remainingMillis(expires, serverTime)
    val callerName get() = call.participants.firstOrNull { it.account == call.inviter(identity.account) }?.displayName
}
