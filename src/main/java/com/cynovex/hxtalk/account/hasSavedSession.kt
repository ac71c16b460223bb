/*
 * Answers the saved-session check by delegating directly to the controller's session, adding no
 * logic.
 */
package com.cynovex.hxtalk.account

fun hasSavedSession(controller: AccountController): Boolean = controller.session.hasSaved()
