package com.cynovex.hxtalk.contacts

class ConfirmedInvitees(serverUserIds: List<String>) {
    /**
     * The copy means later changes to the caller's list cannot bypass these checks.
     */
    val serverUserIds = serverUserIds.toList()

    /** Ensures immutable member ids without blank or duplicate entries. */
    init {
        // One to three invitees.
        require(this.serverUserIds.size in 1..3)
        require(this.serverUserIds.distinct().size == this.serverUserIds.size)
        require(this.serverUserIds.none(String::isBlank))
    }
}
