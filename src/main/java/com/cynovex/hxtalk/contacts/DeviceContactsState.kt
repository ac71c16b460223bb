/*
 * A read-only snapshot of the device-contacts screen: permission and loading flags, the loaded
 * contacts and search query, chosen group members, a pending notice and the contact being acted
 * on.
 */
package com.cynovex.hxtalk.contacts

/**
 * The defaults form the starting state: access NOT_REQUESTED, nothing loaded and nothing selected.
 */
internal data class DeviceContactsState(
    val access: ContactsAccess = ContactsAccess.NOT_REQUESTED,
    val permissionPending: Boolean = false,
    val loading: Boolean = false,
    val contacts: List<DeviceContact> = emptyList(),
    val query: String = "",
    val selected: List<SelectedContact> = emptyList(),
    val notice: ContactsNotice? = null,
    val discovering: Boolean = false,
    val evidenceRevision: Int = 0,
    val group: ContactsGroup = ContactsGroup.REGISTERED,
    val automaticConsent: Boolean = false,
    val consentNeeded: Boolean = false,
    val conversationActive: Boolean = false,
    val removedContactIds: Set<String> = emptySet(),
    val actionContactId: String? = null,
)
