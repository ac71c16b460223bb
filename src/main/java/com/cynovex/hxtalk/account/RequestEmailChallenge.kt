/*
 * Asks the session for an email challenge for the given address and returns it.
 */
package com.cynovex.hxtalk.account

private suspend fun requestEmailChallenge(controller: AccountController, email: String): AuthChallenge =
    controller.session.emailChallenge(email)
