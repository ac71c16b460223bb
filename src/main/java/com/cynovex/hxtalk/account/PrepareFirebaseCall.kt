/*
 * Requests an auth challenge for the stored phone number through the controller API's
 * prepareFirebase.
 */
package com.cynovex.hxtalk.account

import kotlinx.coroutines.CoroutineScope

internal class PrepareFirebaseCall(private val controller: AccountController, private val phone: String) {
    suspend operator fun invoke(scope: CoroutineScope): AuthChallenge = controller.api.prepareFirebase(phone)
}
