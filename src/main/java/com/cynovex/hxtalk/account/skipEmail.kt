package com.cynovex.hxtalk.account

// Skipping email still advances onboarding to the contacts step.
suspend fun skipEmail(controller: AccountController) = controller.session.advance(AccountStep.CONTACTS)
