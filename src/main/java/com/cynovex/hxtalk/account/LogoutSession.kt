/*
 * Ends the controller's session through its logout call and returns nothing to the caller.
 */
package com.cynovex.hxtalk.account

private suspend fun logoutSession(controller: AccountController) {
    controller.session.logout()
}
