/*
 * Confirms a phone challenge code and returns whichever step the session chooses next.
 */
package com.cynovex.hxtalk.account

private suspend fun confirmPhoneAndGetNextStep(
    controller: AccountController,
    pending: AuthChallenge,
    code: String,
): AccountStep = controller.session.confirmPhone(pending, code)
