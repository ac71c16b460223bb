/*
 * Keeps an ordered group selection of at most three invitable contacts and reports each add
 * attempt as a SelectionResult.
 */
package com.cynovex.hxtalk.contacts

internal class GroupContactSelection(
    private val selfServerUserId: String? = null,
) {
    private val people = mutableListOf<SelectedContact>()
    /**
     * Returns a copy, so callers cannot change the list behind the checks in add.
     */
    val selected: List<SelectedContact> get() = people.toList()

    fun add(contactId: String, registration: ContactRegistration): SelectionResult {
        if (!registration.canInvite) return SelectionResult.NOT_VERIFIED
        // canInvite is expected to imply a server id, because the !! throws otherwise.
        val serverUserId = registration.serverUserId!!
        if (serverUserId == selfServerUserId) return SelectionResult.SELF
        // Either id matching counts as a duplicate, so one server user reached through two device
        // contacts is added only once.
        if (people.any { it.contactId == contactId || it.serverUserId == serverUserId }) return SelectionResult.ALREADY_SELECTED
        // A group selection holds at most three contacts.
        if (people.size >= 3) return SelectionResult.FULL
        people += SelectedContact(contactId, serverUserId)
        return SelectionResult.ADDED
    }

    fun remove(contactId: String) { people.removeAll { it.contactId == contactId } }
    fun clear() { people.clear() }
}
