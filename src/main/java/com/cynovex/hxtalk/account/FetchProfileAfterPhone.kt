/*
 * Fetches the session's profile as a suspending call, passing its result through unchanged.
 */
package com.cynovex.hxtalk.account

private suspend fun fetchProfileAfterPhone(controller: AccountController): AuthProfile =
    controller.session.profile()
