/*
 * Holds one user's settings with defaults for a fresh profile; demoSignedIn defaults to
 * demoProfileCompleted, so it is true whenever the profile is completed unless passed explicitly.
 */
package com.cynovex.hxtalk.demo

data class UserPreferences(
    val name: String = "Moje ime",
    val avatar: String = "🙂",
    val mode: ParticipationMode = ParticipationMode.HEARING,
    val showOnline: Boolean = true,
    val largeText: Boolean = false,
    val notifications: Boolean = true,
    val preferredAudio: String = "Automatski",
    val phoneE164: String? = null,
    val demoProfileCompleted: Boolean = false,
    val demoSignedIn: Boolean = demoProfileCompleted,
)
