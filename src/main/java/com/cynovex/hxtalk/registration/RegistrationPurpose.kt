/*
 * Flows the controller runs; CHANGE_PHONE replaces a signed-in user's stored number.
 */
package com.cynovex.hxtalk.registration

enum class RegistrationPurpose { REGISTER, SIGN_IN, CHANGE_PHONE }
