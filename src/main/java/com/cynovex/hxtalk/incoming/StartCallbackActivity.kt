/*
 * Launches IncomingCallActivity to call back a notice, but only if the session's call identity
 * matches the given account.
 */
package com.cynovex.hxtalk.incoming

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal suspend fun startCallbackActivity(
    context: Context,
    account: String,
    notice: CallNotice,
    openState: MutableState<Boolean>,
    problemState: MutableState<Boolean>,
) {
    try {
        val identity = context.incomingContext().session.callIdentity()
        // A mismatch throws IllegalStateException, so no activity starts.
        check(identity.account == account)
        context.startActivity(
            Intent(context, IncomingCallActivity::class.java)
                .putExtra("call", notice.call)
                .putExtra("account", identity.account)
                .putExtra("session", identity.session)
                .putExtra("action", "callback")
                .putExtra("notice", notice.id)
        )
        // Reached only after startActivity returns normally.
        openState.value = false
    } catch (e: Exception) {
        // Any failure, including lookup, check or launch, sets the problem flag and leaves
        // openState unchanged.
        problemState.value = true
    }
}
