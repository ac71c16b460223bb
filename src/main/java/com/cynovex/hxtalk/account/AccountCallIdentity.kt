/*
 * Holds account, session and access values; toString hides them all.
 */
package com.cynovex.hxtalk.account

class AccountCallIdentity(val account: String, val session: String, val access: String) {
    override fun toString() = "AccountCallIdentity(redacted)"
}
