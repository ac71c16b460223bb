package com.cynovex.hxtalk.account

// Resending a challenge follows whichever phone or email verification step is active.
suspend fun resendChallenge(controller: AccountController): AuthChallenge =
    if (controller.state.value.step == AccountStep.PHONE_CODE) controller.api.challenge("phone", controller.state.value.phone)
    else controller.session.emailChallenge(controller.state.value.emailInput.trim())
