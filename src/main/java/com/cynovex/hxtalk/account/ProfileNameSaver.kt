/*
 * Exposes the session's profile-name save as a suspend function of two strings. It keeps the
 * argument order and returns the session's result.
 */
package com.cynovex.hxtalk.account

private class ProfileNameSaver(private val session: AuthSession) : suspend (String, String) -> String {
    // Forwards both arguments to AuthSession.saveProfileName.
    override suspend fun invoke(first: String, second: String): String =
      session.saveProfileName(first, second)
}
