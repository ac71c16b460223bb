/*
 * Raw phone row for a contact, where name and numbers may be null.
 */
package com.cynovex.hxtalk.contacts

data class ContactPhoneRow(
    val contactId: String,
    val name: String?,
    val number: String?,
    val normalizedNumber: String? = null,
)
