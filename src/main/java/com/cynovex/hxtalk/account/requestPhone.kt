/*
 * Asks the controller's api for a "phone" challenge, the same call resendChallenge makes during
 * PHONE_CODE.
 */
package com.cynovex.hxtalk.account

suspend fun requestPhone(controller: AccountController, phone: String): AuthChallenge = controller.api.challenge("phone", phone)
