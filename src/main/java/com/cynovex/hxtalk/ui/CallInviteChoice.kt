/*
 * Holds one invite option: a required account and name, other fields optional.
 */
package com.cynovex.hxtalk.ui

data class CallInviteChoice(
    val account: String,
    val name: String,
    val contactId: String? = null,
    val numberKey: String? = null,
    val detail: String? = null
)
