/*
 * Forwards a pending challenge and its code to the session's email confirmation.
 */
package com.cynovex.hxtalk.account

private suspend fun confirmEmailCode(
    controller: AccountController,
    pending: AuthChallenge,
    code: String,
) {
    controller.session.confirmEmail(pending, code)
}
