/*
 * Looks up a contact's registration from its number key.
 */
package com.cynovex.hxtalk.contacts

fun interface ContactStatusRepository {
    fun registration(numberKey: String): ContactRegistration
}
