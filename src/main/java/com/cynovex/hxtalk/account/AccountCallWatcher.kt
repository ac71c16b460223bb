/*
 * Combines call state with the signed-in account, archives each new account-and-call pair to
 * history, and stops or starts call captions. On every emission the history write runs first, then
 * any caption stop, then a possible caption start for the current call.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.speech.SpeechStop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine

/**
 * Watches call and account state, archives calls to history and stops or starts call captions.
 *
 * @property manager Source of call state.
 * @property model View model owning history, captions and the speech session.
 */
internal class AccountCallWatcher(
    private val manager: AccountCalling,
    private val model: AccountViewModel,
) {
    suspend fun watch() {
        // Holds the last pair written successfully, so repeated emissions don't archive the same
        // call twice. A failed write leaves it unchanged, so the next emission retries.
        var archived: Pair<String, AccountCall>? = null
        combine(manager.state, model.controller.state) { value, state ->
            Pair(value, state.profile?.account)
        }.collect { (value, current) ->
            if (
                current != null &&
                value.call != null &&
                Pair(current, value.call) !=
                archived &&
                withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher, and any exception only counts as a failed write.
                    runCatching { model.history(current).call(value.call) }.isSuccess
                }
            ) {
                archived =
                    Pair(
                        current,
                        value.call,
                    )
            }
            val text = model.callText
            if (text != null) {
                val reason =
                    when {
                        current != text.user -> SpeechStop.SESSION_CHANGED
                        !value.held -> SpeechStop.CALL_ENDED
                        value.call == null || value.call?.terminal == true -> SpeechStop.CALL_ENDED
                        value.call?.id != text.call -> SpeechStop.CONTEXT_CHANGED
                        else -> null
                    }
                if (reason != null) model.clearCallText(reason)
            }
            // Captions start only with a speech session, a held call and a call the current
            // account may join.
            if (model.soniox != null && current != null && value.held && value.call?.mayJoin(current) == true) {
                model.textController(current, value.call.id)
            }
        }
    }
}
