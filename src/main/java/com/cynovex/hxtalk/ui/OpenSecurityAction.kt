/*
 * Wraps the controller's openSecurity call as a plain no-argument callback.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountController

internal class OpenSecurityAction(private val controller: AccountController) : () -> Unit {
    override fun invoke() = controller.openSecurity()
}
