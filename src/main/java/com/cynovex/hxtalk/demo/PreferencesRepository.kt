/*
 * Contract for reading and saving the active profile. These default methods look only at that
 * single profile, so without an archive only the active profile can be found, and clearDemoSignIn
 * always returns true.
 */
package com.cynovex.hxtalk.demo

interface PreferencesRepository {
    fun read(): UserPreferences
    fun save(value: UserPreferences)
    fun findDemoProfile(phoneE164: String): UserPreferences? =
        read().takeIf { it.demoProfileCompleted && it.phoneE164 == phoneE164 }

    fun clearDemoSignIn(): Boolean {
        save(read().copy(demoSignedIn = false))
        return true
    }

    fun replaceDemoPhone(oldPhone: String, newPhone: String): Boolean {
        val active = read()
        if (!active.demoSignedIn || active.phoneE164 != oldPhone) return false
        if (newPhone != oldPhone && findDemoProfile(newPhone) != null) return false
        save(active.copy(phoneE164 = newPhone))
        return true
    }
}
