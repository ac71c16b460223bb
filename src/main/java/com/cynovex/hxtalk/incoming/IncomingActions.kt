/*
 * Shared hand-off of incoming call actions: publish sets pending and, for answers, preparation,
 * while consume clears both by compare-and-set, so a newer action published in between survives. A
 * verified answer is held separately and is given out only when it matches the answer's account,
 * session and call.
 */
package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.account.VerifiedAnswer
import kotlinx.coroutines.flow.MutableStateFlow

object IncomingActions {
    val pending = MutableStateFlow<IncomingAction?>(null)
    val preparation = MutableStateFlow<IncomingAction?>(null)
    @Volatile private var verifiedAnswer: VerifiedAnswer? = null
    fun verified(value: VerifiedAnswer) { verifiedAnswer = value }
    fun bootstrapAnswer(): VerifiedAnswer? {
        val action = pending.value ?: return null
        val verified = verifiedAnswer ?: return null
        return verified.takeIf {
            action.action == "answer" && it.account == action.account &&
                it.session == action.session && it.call.id == action.call
        }
    }
    fun takeVerified(origin: String, value: IncomingAction, now: Long): VerifiedAnswer? {
        val saved = verifiedAnswer
        // Cleared before the check, so a verified answer is handed out at most once, even when it
        // fails to match.
        verifiedAnswer = null
        return saved?.takeIf {
            value.action == "answer" && it.valid(origin, value.account, value.session, value.call, now)
        }
    }
    fun publish(value: IncomingAction) {
        preparation.value = if (value.action == "answer") value else null
        pending.value = value
    }
    /**
     * The empty let drops the Boolean from compareAndSet, so this returns Unit.
     */
    fun finishPreparation(value: IncomingAction) = preparation.compareAndSet(value, null).let {}
    fun consume(value: IncomingAction, keepPreparation: Boolean = false) {
        verifiedAnswer = null
        pending.compareAndSet(value, null)
        if (!keepPreparation) finishPreparation(value)
    }
    fun cancelAnswer(account: String, call: String) {
        val value = preparation.value ?: return
        if (value.account == account && value.call == call) consume(value)
    }
}
