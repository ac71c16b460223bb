/*
 * Decides whether chosen contact numbers can be acted on, refreshing stale registrations through
 * one lazily started lookup job when needed. resolveActionsBody runs its guards in order (invite
 * count, owner and access, active job, self-target, changed account), then either confirms
 * bindings with stillBound or launches a lookup. The job is stored in action, so another call
 * returns false while it runs. The finally block clears action and actionContactId only if no
 * newer job has replaced it.
 */
package com.cynovex.hxtalk.contacts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

internal suspend fun DeviceContactsController.resolveActionsBody(
    scope: CoroutineScope,
    explicitCallInvite: Boolean,
    chosen: List<DeviceContactsController.ActionNumber>,
): Boolean {
    // An explicit call invite needs exactly one number, so choosing two numbers returns false at
    // once.
    if (explicitCallInvite && chosen.size != 1) return false
    val owner = selfIdentity()
    if (owner == null || owner != cachedOwner || state.value.access != ContactsAccess.GRANTED || state.value.loading) {
        notice(ContactsNotice.NOT_VERIFIED)
        return false
    }
    action?.takeIf { it.isActive }?.let { return false }
    if (chosen.any { it.account == owner }) {
        notice(ContactsNotice.SELF)
        return false
    }
    if (chosen.any { registration(it.number).accountChanged }) {
        notice(ContactsNotice.ACCOUNT_CHANGED)
        return false
    }
    // Numbers that cannot invite, or whose registration expires within 30 seconds, need a fresh lookup.
    val stale = chosen
        .filterNot { phone ->
            val current = registration(phone.number)
            // If expiresAtMillis is 40_000 ms past clock(), the number stays fresh; a gap of
            // 30_000 ms or less marks its phone as stale.
            current.canInvite && current.expiresAtMillis - clock() > 30_000L
        }
        .map { it.phone }
        .distinct()
    if (stale.isEmpty()) return stillBound(owner, chosen)
    if (
        singleLookupOnly ||
        discovery == null ||
        (state.value.conversationActive && !explicitCallInvite)
    ) {
        notice(ContactsNotice.DISCOVERY_UNAVAILABLE)
        return false
    }
    if (!state.value.automaticConsent) {
        mutable.value = state.value.copy(
            notice = ContactsNotice.NOT_VERIFIED,
            consentNeeded = true,
        )
        return false
    }
    val now = clock()
    // During the retry back-off, an existing rate-limit notice is kept instead of being replaced
    // by the generic error.
    if (now < retryAt) {
        if (state.value.notice != ContactsNotice.DISCOVERY_RATE_LIMITED) {
            notice(ContactsNotice.DISCOVERY_ERROR)
        }
        return false
    }
    armed = false
    cancelOperations()
    val request = generation
    // Starting lazily lets action and the notice state be set before the lookup body can run.
    val job = scope.async(start = CoroutineStart.LAZY) {
        ResolveOperation(request, this@resolveActionsBody, stale, owner, chosen, explicitCallInvite)(this)
    }
    action = job
    mutable.value = state.value.copy(
        notice = null,
        actionContactId = chosen.first().contactId,
    )
    try {
        job.start()
        return job.await()
    } finally {
        if (action === job) {
            action = null
            mutable.value = state.value.copy(
                actionContactId = null,
            )
        }
    }
}

internal fun DeviceContactsController.stillBound(
    owner: String,
    chosen: List<DeviceContactsController.ActionNumber>,
): Boolean {
    if (owner != selfIdentity() || state.value.access != ContactsAccess.GRANTED) return false
    // Each number must still be listed on its contact and map to the same known, unchanged
    // account; an empty list passes.
    return chosen.all { phone ->
        val contact = state.value.contacts.firstOrNull { it.id == phone.contactId }
        contact?.numbers?.contains(phone.number) == true &&
            registration(phone.number).knownUser &&
            registration(phone.number).serverUserId == phone.account &&
            !registration(phone.number).accountChanged
    }
}
