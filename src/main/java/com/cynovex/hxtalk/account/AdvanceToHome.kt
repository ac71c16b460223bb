/*
 * Asks the controller's session to advance to the home step.
 */
package com.cynovex.hxtalk.account

private suspend fun advanceToHome(controller: AccountController) {
    controller.session.advance(AccountStep.HOME)
}
