/*
 * Builds a RegistrationController with DebugLocalCode as its demo code, so the controller never
 * starts in UNAVAILABLE.
 */
package com.cynovex.hxtalk.registration

import com.cynovex.hxtalk.demo.PreferencesRepository

object RegistrationFactory {
    const val supportsLocalDemo = true

    fun create(store: PreferencesRepository, nowMillis: () -> Long): RegistrationController =
        RegistrationController(
            store = store,
            nowMillis = nowMillis,
            demoCode = DebugLocalCode,
        )
}
