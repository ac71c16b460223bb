/*
 * Answers an incoming call: a null text rejects it, and otherwise the text goes out as a quick
 * reply or as a direct message. A quick reply is used when recovering or when the call is
 * verified. Its attempt is saved in the store before sending and archived before and after the
 * send, then cleared. A retry with recover set can therefore resend the same attempt. Otherwise a
 * direct message goes to the confirmed peer.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.runtime.MutableState
import com.cynovex.hxtalk.account.AuthHttps
import com.cynovex.hxtalk.account.AuthTestProfile
import com.cynovex.hxtalk.history.DirectMessagesApi
import com.cynovex.hxtalk.history.HistoryDatabase
import com.cynovex.hxtalk.history.HistoryPerson
import com.cynovex.hxtalk.history.archiveQuickReply
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun respondToIncoming(
    text: String?,
    binding: IncomingContext,
    req: IncomingIntent,
    rejectOperation: String?,
    recover: Boolean,
    activity: IncomingCallActivity,
    replyPeer: MutableState<HistoryPerson?>,
    sentText: MutableState<String?>,
    messageOperation: MutableState<String?>,
    store: IncomingAndroidStore,
    pending: MutableState<IncomingReplyAttempt?>,
    verified: MutableState<VerifiedIncoming?>,
) {
    // Rejecting needs rejectOperation; checkNotNull throws if it is null.
    if (text == null) binding.api.reject(req.call, checkNotNull(rejectOperation))
    else if (recover || verified.value != null) {
        val attempt = withContext(Dispatchers.IO) {
            // Recovery resends the saved attempt instead of preparing a new one, and throws if
            // none is stored.
            if (recover) requireNotNull(store.pending(req.call)) { "No pending reply" }
            else store.prepareReply(req.call, text)
        }
        pending.value = attempt
        withContext(Dispatchers.IO) { activity.archiveQuickReply(binding.origin, req.account, verified.value?.call, attempt, false) }
        binding.api.reply(attempt)
        withContext(Dispatchers.IO) { activity.archiveQuickReply(binding.origin, req.account, verified.value?.call, attempt, true) }
        withContext(Dispatchers.IO) { store.clearPending(req.call) }
    } else {
        val peer = requireNotNull(replyPeer.value) { "Reply recipient not confirmed" }
        // A new operation id is made only when the text changes, so sending the same text again
        // reuses its id.
        if (sentText.value != text) {
            messageOperation.value = UUID.randomUUID().toString()
            sentText.value = text
        }
        val http = AuthHttps(binding.origin, internetPilotEnabled = binding.profile == AuthTestProfile.INTERNET_PILOT)
        val api = DirectMessagesApi(binding.session, http)
        val database = HistoryDatabase.get(activity, binding.origin, req.account)
        api.send(database, peer, text, checkNotNull(messageOperation.value))
    }
}
