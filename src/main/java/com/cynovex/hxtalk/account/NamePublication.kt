/*
 * Carries an account's name-publication status and attempt number; toString hides the account.
 */
package com.cynovex.hxtalk.account

class NamePublication(
    val account: String,
    val status: NamePublicationStatus,
    val attempt: Long,
) {
    override fun toString() = "NamePublication(status=$status,account=redacted)"
}
