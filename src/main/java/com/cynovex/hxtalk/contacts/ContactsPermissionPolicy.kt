/*
 * Classifies contacts permission flags into a single ContactsAccess value.
 */
package com.cynovex.hxtalk.contacts

object ContactsPermissionPolicy {
    fun evaluate(
        granted: Boolean,
        requestedBefore: Boolean,
        showRationale: Boolean,
    ): ContactsAccess = when {
        granted -> ContactsAccess.GRANTED
        !requestedBefore -> ContactsAccess.NOT_REQUESTED
        // Reached only after an earlier request: a shown rationale gives DENIED, otherwise
        // BLOCKED.
        showRationale -> ContactsAccess.DENIED
        else -> ContactsAccess.BLOCKED
    }
}
