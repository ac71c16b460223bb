/*
 * Links a device contact id to its server user id.
 */
package com.cynovex.hxtalk.contacts

data class SelectedContact(
    val contactId: String,
    val serverUserId: String,
)
