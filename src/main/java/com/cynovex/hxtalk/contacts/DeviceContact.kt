/*
 * Holds one device contact's id, name and list of numbers.
 */
package com.cynovex.hxtalk.contacts

data class DeviceContact(
    val id: String,
    val name: String,
    val numbers: List<ContactNumber>,
)
