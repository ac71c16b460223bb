/*
 * Stores preferences and returns true, or returns false if the store throws.
 */
package com.cynovex.hxtalk.incoming

internal fun savePreferences(
    store: IncomingAndroidStore,
    preferences: IncomingPreferences,
): Boolean {
    return runCatching {
        store.preferences(preferences)
    }.isSuccess
}
