/*
 * Builds the credit context for a call from account calling state and media state. The session and
 * hearing mode are exposed only when the owner really takes part.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CallState
import com.cynovex.hxtalk.call.ConnectionStatus
import com.cynovex.hxtalk.call.CreditCallContext

fun accountCreditCallContext(
    state: AccountCallingState,
    owner: String?,
    media: CallState,
): CreditCallContext {
	// Zaista sudjeluj u pozivu.
	val call = state.call?.takeIf {
		// The call counts only while held and not ending, with a known owner it lets join.
		// Otherwise sessionId is null and hearing is false.
		state.held && !state.ending && owner != null && it.mayJoin(owner)
	}

	val connected = media.status == ConnectionStatus.CONNECTED

	// Sesija je korisna samo dok su mediji spojeni, a zvuk neprekinut.
	val ownSessionUsefulness = media.status == ConnectionStatus.CONNECTED &&
		!media.audioInterrupted &&
		!media.audioResumeRequired

	return CreditCallContext(
		consumer = owner,
		sessionId = call?.id,
		hearing = call?.participants?.firstOrNull { it.account == owner }?.mode == "HEARING",
		mediaConnected = connected,
		ownSessionUsefulnessActive = ownSessionUsefulness,
	)
}
