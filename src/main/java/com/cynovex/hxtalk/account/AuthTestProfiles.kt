/*
 * Maps each test profile to its auth origin and vault namespace, and checks that saved origins and
 * media endpoints match the internet pilot's fixed values. The pilot origin is returned only when
 * internet use is enabled. Other profiles pass their configured origin through
 * AuthOrigin.validate.
 */
package com.cynovex.hxtalk.account

object AuthTestProfiles {
    const val INTERNET_ORIGIN = "https://auth-pilot.voice.example"
    const val EXISTING_LIVEKIT_URL = "wss://livekit.voice.example"
    const val INTERNET_LIVEKIT_URL = "wss://rtc-pilot.voice.example:8443"
    /** The app's Firebase project (R.string.project_id); the server's prepare answer must name it too. */
    const val FIREBASE_PROJECT_ID = "hx-talk-debug"
    val existing = AuthVaultNamespace("auth_development_session_v1", "hxtalk_auth_development_v1")
    val internet = AuthVaultNamespace(
        preferences = "auth_internet_pilot_session_v1",
        alias = "hxtalk_auth_internet_pilot_v1",
        requiredOrigin = INTERNET_ORIGIN,
    )
    /**
     * For INTERNET_PILOT the configured value is ignored, and require throws
     * IllegalArgumentException unless internetEnabled is true.
     */
    fun origin(profile: AuthTestProfile, configured: String, internetEnabled: Boolean): String =
        if (profile == AuthTestProfile.INTERNET_PILOT) {
            require(internetEnabled) { "Internet AUTH pilot requires explicit debug preparation" }
            INTERNET_ORIGIN
        } else AuthOrigin.validate(configured)

    fun vault(profile: AuthTestProfile): AuthVaultNamespace =
        if (profile == AuthTestProfile.INTERNET_PILOT) internet else existing

    @Throws(AuthFailure::class)
    fun savedOrigin(namespace: AuthVaultNamespace, value: String, internetEnabled: Boolean): String {
        // A namespace with requiredOrigin rejects any other saved value as CONFIGURATION, so a
        // pilot session saved under another origin fails here.
        if (namespace.requiredOrigin != null && value != namespace.requiredOrigin) {
            throw AuthFailure(AuthProblem.CONFIGURATION)
        }
        return AuthOrigin.validate(value, internetPilotEnabled = internetEnabled && namespace == internet)
    }

    fun requireMediaEndpoint(authOrigin: String, mediaUrl: String, existingMedia: Boolean = false) {
        val expected = if (existingMedia) EXISTING_LIVEKIT_URL else INTERNET_LIVEKIT_URL
        // Only the internet pilot origin is checked: check throws IllegalStateException when its
        // media URL differs from the expected one.
        check(authOrigin != INTERNET_ORIGIN || mediaUrl == expected) {
            "Internet pilot media endpoint mismatch"
        }
    }
}
