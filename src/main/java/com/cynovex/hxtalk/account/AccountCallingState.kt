/*
 * Holds an account's calling state as an immutable value. withObservedCall folds each newly
 * observed call into a copy of it, clearing one exact problem text once that call is terminal and
 * recording the id of a call that completed.
 */
package com.cynovex.hxtalk.account

data class AccountCallingState(
    val online: Boolean = false,
    val call: AccountCall? = null,
    val held: Boolean = false,
    val problem: String? = null,
    val lastFailure: AccountCallFailure? = null,
    val ending: Boolean = false,
    val mediaRetryRequired: Boolean = false,
    val leaveRetryRequired: Boolean = false,
    val inviting: Boolean = false,
    val inviteNotice: String? = null,
    val completedCallId: String? = null,
    val pendingAction: String? = null
) {
    fun withObservedCall(value: AccountCall?): AccountCallingState {
        val hadReconnectNotice = problem == "Obnavljanje glasovne veze u istom razgovoru…"
        // Only a non-null terminal call clears the notice. A null value keeps the problem, because
        // null?.terminal == true evaluates to false.
        val clearsReconnectNotice = value?.terminal == true && hadReconnectNotice
        // A call counts as completed only when the same call ends after it was accepted or active.
        val capturedCompletion = if (
            value != null &&
            value.status == "ended" &&
            call?.id == value.id &&
            call?.status in setOf("accepted", "active")
        ) value.id else completedCallId
        return copy(
            call = value,
            problem = if (clearsReconnectNotice) null else problem,
            completedCallId = capturedCompletion
        )
    }
}
