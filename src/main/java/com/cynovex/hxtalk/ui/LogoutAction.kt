/*
 * Wraps the controller's logout as a plain no-argument callback for UI handlers.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountController

internal class LogoutAction(private val controller: AccountController) : () -> Unit {
    override fun invoke() = controller.logout()
}
