/*
 * Holds one contact's messaging identity, with toString hiding every field.
 */
package com.cynovex.hxtalk.contacts

data class ContactMessageTarget(
    val contactId: String,
    val numberKey: String,
    val account: String,
    val localName: String,
    val phone: String,
) {
    override fun toString(): String = "ContactMessageTarget(redacted)"
}
