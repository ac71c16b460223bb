/*
 * Failure reasons the controller stores in RegistrationState.error without changing the step.
 */
package com.cynovex.hxtalk.registration

enum class RegistrationError { PHONE, CODE_FORMAT, CODE_WRONG, CODE_EXPIRED, CODE_LOCKED, WAIT, NAME, STORAGE, PHONE_IN_USE, SESSION }
