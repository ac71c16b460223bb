package com.cynovex.hxtalk.contacts

data class ContactRegistration(
    val status: HxContactStatus = HxContactStatus.UNKNOWN,
    val serverUserId: String? = null,
    val expiresAtMillis: Long = Long.MAX_VALUE,
    val stale: Boolean = false,
    val boundAccountId: String? = null,
    val accountChanged: Boolean = false,
) {
    val knownUser: Boolean
        get() = status == HxContactStatus.HAS_HX_TALK && !serverUserId.isNullOrBlank()

    /**
     * Requires a confirmed server id, a fresh entry and an unchanged bound account.
     */
    val canInvite: Boolean
        get() = knownUser && !stale && !accountChanged

    /**
     * Only the status is printed; the ids stay out of logs.
     */
    override fun toString(): String = "ContactRegistration(status=$status,identity=redacted)"
}

/**
 * Keeps the account first bound to the contact; a known user whose server id differs
 * from it is pinned back to the bound account and flagged as changed.
 */
fun ContactRegistration.bindTo(previous: ContactRegistration?): ContactRegistration {
    // The earlier bound account takes precedence over the earlier server id; with no earlier
    // record, the current id is bound.
    val bound = previous?.boundAccountId ?: previous?.serverUserId
    return if (knownUser && bound != null && serverUserId != bound) {
        copy(serverUserId = bound, boundAccountId = bound, accountChanged = true)
    } else {
        copy(boundAccountId = bound ?: serverUserId, accountChanged = false)
    }
}
