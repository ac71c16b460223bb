/*
 * Hands out AuthSession instances, caching one per origin and test profile under a lock so
 * repeated calls share a session.
 */
package com.cynovex.hxtalk.account

import android.content.Context

internal object IncomingSessions {
    private val sessions = mutableMapOf<Pair<String, AuthTestProfile>, AuthSession>()

    @Synchronized fun get(
        context: Context,
        profile: AuthTestProfile,
        origin: String,
        api: AuthApi,
    ) = if (origin.isBlank()) {
        // A blank origin gets a new, uncached session built on the caller's context.
        AuthSession(origin, api, AndroidAuthVault(context, AuthTestProfiles.vault(profile)))
    } else sessions.getOrPut(origin to profile) {
        AuthSession(
            origin,
            api,
            AndroidAuthVault(context.applicationContext, AuthTestProfiles.vault(profile)),
        )
    }
}
