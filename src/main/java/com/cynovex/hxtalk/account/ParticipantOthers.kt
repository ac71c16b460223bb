/*
 * Pairs the owner with the participants other than the owner, keeping their order.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.contacts.ContactsAccess

private fun participantOthers(
    owner: String?,
    participants: Set<String>,
    contacts: Pair<ContactsAccess, Int>,
    refresh: Long
) =
    owner to participants.filterTo(linkedSetOf()) { it != owner }
