/*
 * Returns a default `ContactRegistration` for every number key, regardless of input.
 */
package com.cynovex.hxtalk.contacts

object UncheckedContactStatuses : ContactStatusRepository {
    override fun registration(numberKey: String): ContactRegistration = ContactRegistration()
}
