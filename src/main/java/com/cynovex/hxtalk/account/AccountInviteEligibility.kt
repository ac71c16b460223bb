/*
 * Checks whether the current account may invite a target into the call, and maps each refusal to a
 * user-facing message. Checks run in a fixed order, so the first matching reason wins and null
 * means the invite may go ahead.
 */
package com.cynovex.hxtalk.account

fun accountInviteBlock(
    state: AccountCallingState,
    self: String?,
    target: String,
): AccountInviteBlock? {
	val call = state.call ?: return AccountInviteBlock.NO_CALL
	if (self == null || !state.held || call.terminal) return AccountInviteBlock.NO_CALL
	if (state.ending) return AccountInviteBlock.LEAVING
	if (state.inviting) return AccountInviteBlock.PENDING
	// Razgovor prima najviše četiri sudionika.
	if (call.participants.size >= 4) return AccountInviteBlock.CAPACITY
	if (!call.canInvite || call.status != "active") return AccountInviteBlock.UNAVAILABLE
	// Self must be a participant with status joined, so any other status yields MEMBERSHIP.
	if (call.participants.none { it.account == self && it.status == "joined" }) {
		return AccountInviteBlock.MEMBERSHIP
	}
	if (call.participants.any { it.account == target }) {
		return AccountInviteBlock.ALREADY_PRESENT
	}
	// The target must differ from self and pass authUuid. Any exception from it counts as invalid.
	if (target == self || runCatching { authUuid(target) }.isFailure) {
		return AccountInviteBlock.INVALID_TARGET
	}

	return null
}

fun accountInviteFeedback(reason: AccountInviteBlock): String = when (reason) {
    AccountInviteBlock.NO_CALL, AccountInviteBlock.LEAVING -> "Razgovor više nije aktivan."
    AccountInviteBlock.PENDING -> "Dodavanje osobe već je u tijeku."
    AccountInviteBlock.CAPACITY -> "Sva četiri mjesta u razgovoru već su zauzeta."
    AccountInviteBlock.MEMBERSHIP -> "Pričekajte potvrdu ulaska u razgovor pa pokušajte ponovno."
    AccountInviteBlock.ALREADY_PRESENT -> "Osoba je već u razgovoru ili joj je pozivnica već poslana."
    AccountInviteBlock.INVALID_TARGET -> "Odabranu osobu trenutačno nije moguće potvrditi."
    AccountInviteBlock.UNAVAILABLE -> "Dodavanje osobe trenutačno nije dostupno za ovaj razgovor."
}
