/*
 * Immutable snapshot of the registration screen, replaced by the controller on each action; the
 * defaults are REGISTER purpose, country HR and HEARING mode.
 */
package com.cynovex.hxtalk.registration

import com.cynovex.hxtalk.demo.ParticipationMode

data class RegistrationState(
    val step: RegistrationStep,
    val purpose: RegistrationPurpose = RegistrationPurpose.REGISTER,
    val country: PhoneCountry = PhoneCountry.HR,
    val phoneInput: String = "",
    val phoneE164: String? = null,
    val name: String = "",
    val mode: ParticipationMode = ParticipationMode.HEARING,
    val resendSeconds: Int = 0,
    val error: RegistrationError? = null,
) {
    /**
     * LOCAL_DEMO_ONLY at PROFILE and COMPLETE, NONE at every other step.
     */
    val assurance: RegistrationAssurance
        get() = if (step in listOf(RegistrationStep.PROFILE, RegistrationStep.COMPLETE)) {
            RegistrationAssurance.LOCAL_DEMO_ONLY
        } else {
            RegistrationAssurance.NONE
        }
}
