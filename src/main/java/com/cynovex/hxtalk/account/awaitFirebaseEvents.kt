package com.cynovex.hxtalk.account

import kotlinx.coroutines.flow.first

private suspend fun AccountController.awaitFirebaseEvents(request: FirebasePhoneRequest, pending: AuthChallenge) {
    for (event in request.events) {
        // Code-sent events need no handling here.
        if (event is FirebasePhoneEvent.CodeSent) continue

        // Wait until no other operation is running.
        state.first { !it.busy }

        // Events from a superseded request or challenge no longer affect the form.
        if (firebaseRequest !== request || challenge !== pending || state.value.step != AccountStep.PHONE_CODE) return
        // Failures only show their problem and keep listening; a verified token ends the loop.
        when (event) {
            is FirebasePhoneEvent.Verified -> {
                work { finishFirebase(pending, event.token) }
                return
            }
            is FirebasePhoneEvent.Failed -> change(state.value.copy(problem = event.problem))
            // Already skipped above; listed only so the when stays exhaustive.
            FirebasePhoneEvent.CodeSent -> Unit
        }
    }
}
