/*
 * Forwards an email change with both its phone and email codes to the session for confirmation.
 */
package com.cynovex.hxtalk.account

private suspend fun confirmEmailChangeCode(
    controller: AccountController,
    change: AuthEmailChange,
    phoneCode: String,
    emailCode: String,
) {
    controller.session.confirmEmailChange(change, phoneCode, emailCode)
}
