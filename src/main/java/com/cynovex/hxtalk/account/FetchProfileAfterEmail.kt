/*
 * Fetches the session's profile, the same call the phone and email-change helpers make.
 */
package com.cynovex.hxtalk.account

private suspend fun fetchProfileAfterEmail(controller: AccountController): AuthProfile =
    controller.session.profile()
