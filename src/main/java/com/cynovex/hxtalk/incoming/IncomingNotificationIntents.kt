/*
 * Builds the Intent that opens IncomingCallActivity, with call, account, session, action and
 * notice as extras.
 */
package com.cynovex.hxtalk.incoming

import android.content.Context
import android.content.Intent
import android.net.Uri

object IncomingNotificationIntents {
    /**
     * The data URI embeds namespace, call, action and notice, so intents that differ in any of
     * them are not matched as equal, as PendingIntents are. The ring action keeps the existing
     * stack, while other actions add CLEAR_TOP.
     */
    fun activity(
        context: Context,
        namespace: String,
        account: String,
        session: String,
        call: String,
        action: String,
        notice: String? = null
    ): Intent = Intent(context, IncomingCallActivity::class.java)
        .setData(Uri.parse("hxtalk-incoming://$namespace/$call/$action/${notice.orEmpty()}"))
        .putExtra("call", call)
        .putExtra("account", account)
        .putExtra("session", session)
        .putExtra("action", action)
        .putExtra("notice", notice)
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                if (action == "ring") 0 else Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
}
