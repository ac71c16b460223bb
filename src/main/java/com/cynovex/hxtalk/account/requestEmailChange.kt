/*
 * Passes the email as given to session.beginEmailChange and returns its AuthEmailChange.
 */
package com.cynovex.hxtalk.account

suspend fun requestEmailChange(controller: AccountController, email: String): AuthEmailChange =
    controller.session.beginEmailChange(email)
