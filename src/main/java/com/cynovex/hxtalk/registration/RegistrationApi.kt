package com.cynovex.hxtalk.registration

/**
 * Server contract for SMS registration, profile access, phone number changes and sign-out.
 */
internal interface RegistrationApi {
    /**
     * Pass a number produced by PhoneNumbers.normalize.
     */
    suspend fun requestSmsCode(phoneE164: String): ServerSmsChallenge
    suspend fun verifySmsCode(challengeId: String, code: String): ServerAccount
    suspend fun requestPhoneChange(newPhoneE164: String): ServerSmsChallenge
    /**
     * Phone changes only go through this challenge, never through updateProfile.
     */
    suspend fun confirmPhoneChange(challengeId: String, code: String): ServerProfile
    suspend fun fetchProfile(): ServerProfile
    suspend fun updateProfile(update: ProfileUpdate): ServerProfile
    suspend fun signOut()
}
