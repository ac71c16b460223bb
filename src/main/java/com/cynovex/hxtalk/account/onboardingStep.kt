/*
 * Returns the AccountStep from the controller's session onboarding() call, unchanged.
 */
package com.cynovex.hxtalk.account

fun onboardingStep(controller: AccountController): AccountStep = controller.session.onboarding()
