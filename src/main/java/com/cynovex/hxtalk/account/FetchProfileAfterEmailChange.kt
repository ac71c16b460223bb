/*
 * Returns the session's profile, fetched exactly as the other profile helpers do.
 */
package com.cynovex.hxtalk.account

private suspend fun fetchProfileAfterEmailChange(controller: AccountController): AuthProfile =
    controller.session.profile()
