/*
 * Reasons accountInviteBlock gives for refusing an invite to a call.
 */
package com.cynovex.hxtalk.account

enum class AccountInviteBlock {
	NO_CALL, LEAVING, PENDING, CAPACITY, UNAVAILABLE, MEMBERSHIP, ALREADY_PRESENT, INVALID_TARGET
}
