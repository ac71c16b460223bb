/*
 * An account's session together with its current call, if any.
 */
package com.cynovex.hxtalk.account

data class AccountCallSnapshot(val account: String, val session: String, val call: AccountCall?)
