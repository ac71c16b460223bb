/*
 * Asks the controller's session to advance to the contacts step.
 */
package com.cynovex.hxtalk.account

private suspend fun advanceToContacts(controller: AccountController) {
    controller.session.advance(AccountStep.CONTACTS)
}
