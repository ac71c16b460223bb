/*
 * Maps UserPreferences onto flat keys of a ProfileStorage backend: the active profile lives under
 * fixed keys, and a copy of each completed demo profile is kept under a key built from its phone
 * number. Reads fill in defaults and write any legacy-encoded text back in its restored form.
 * Every write goes through persist, which reads the current state first so the outgoing profile
 * can be archived before the fixed keys are overwritten. A phone change drops the old archive key
 * in that same write.
 */
package com.cynovex.hxtalk.demo

import com.cynovex.hxtalk.registration.PhoneNumbers

// Device-local profile storage on top of a ProfileStorage backend.
class LocalProfilesStore(
    private val storage: ProfileStorage,
) : PreferencesRepository {
    /**
     * A stored mode that is not an enum constant name falls back to HEARING. A missing
     * demo_signed_in takes the value of demo_profile_completed, so older data without that key
     * counts as signed in once the profile is completed.
     */
    override fun read() = UserPreferences(
        name = storage.string("name", "Moje ime").orEmpty().ifBlank { "Moje ime" },
        avatar = restored("avatar", "🙂").ifBlank { "🙂" },
        mode = runCatching { ParticipationMode.valueOf(storage.string("mode", ParticipationMode.HEARING.name)!!) }.getOrDefault(ParticipationMode.HEARING),
        showOnline = storage.boolean("online", true),
        largeText = storage.boolean("large_text", false),
        notifications = storage.boolean("notifications", true),
        preferredAudio = restored("audio", "Automatski"),
        phoneE164 = storage.string("phone_e164"),
        demoProfileCompleted = storage.boolean("demo_profile_completed", false),
        demoSignedIn = storage.boolean("demo_signed_in", storage.boolean("demo_profile_completed", false)),
    )
    /**
     * Writes back only when LegacyPreferenceText.restore changed the text, so later reads get the
     * restored form directly; this means read itself can write.
     */
    private fun restored(key: String, fallback: String): String {
        val stored = storage.string(key, fallback).orEmpty()
        val restored = LegacyPreferenceText.restore(stored)
        if (stored != restored) storage.write(mapOf(key to restored))
        return restored
    }

    override fun save(value: UserPreferences) {
        check(persist(value)) { "Local profile could not be saved" }
    }

    private fun persist(
        value: UserPreferences,
        removedPhone: String? = null,
        synchronous: Boolean = false,
    ): Boolean {
        val current = read()
        val values = mutableMapOf<String, Any?>(
            "name" to value.name,
            "avatar" to value.avatar,
            "mode" to value.mode.name,
            "online" to value.showOnline,
            "large_text" to value.largeText,
            "notifications" to value.notifications,
            "audio" to value.preferredAudio,
            "phone_e164" to value.phoneE164,
            "demo_profile_completed" to value.demoProfileCompleted,
            "demo_signed_in" to value.demoSignedIn,
        )
        // Archives the outgoing profile under its phone unless that phone is being removed; when
        // the new value keeps the same phone, the next block overwrites this entry.
        if (current.demoProfileCompleted && current.phoneE164 != null && current.phoneE164 != removedPhone) {
            values["demo_profile:${current.phoneE164}"] = DemoProfileRecord.encode(current)
        }
        if (value.demoProfileCompleted && value.phoneE164 != null) {
            values["demo_profile:${value.phoneE164}"] = DemoProfileRecord.encode(value)
        }
        val removed = removedPhone?.let { setOf("demo_profile:$it") } ?: emptySet()
        return storage.write(values, removed, synchronous)
    }

    override fun clearDemoSignIn(): Boolean = persist(
        value = read().copy(demoSignedIn = false),
        synchronous = true,
    )

    override fun findDemoProfile(phoneE164: String): UserPreferences? {
        // Only a number equal to its own normalized form is looked up.
        if (PhoneNumbers.normalize(phoneE164) != phoneE164) return null
        val active = read()
        if (active.demoProfileCompleted && active.phoneE164 == phoneE164) {
            return active.copy(demoSignedIn = false)
        }
        return storage.string("demo_profile:$phoneE164")
            ?.let(DemoProfileRecord::decode)
            ?.takeIf { it.demoProfileCompleted && it.phoneE164 == phoneE164 }
    }

    override fun replaceDemoPhone(oldPhone: String, newPhone: String): Boolean {
        val current = read()
        if (!current.demoSignedIn || current.phoneE164 != oldPhone) return false
        if (PhoneNumbers.normalize(newPhone) != newPhone) return false
        // Keeping the same number skips this check and removes no archive key.
        if (newPhone != oldPhone && findDemoProfile(newPhone) != null) return false
        return persist(
            value = current.copy(phoneE164 = newPhone),
            removedPhone = oldPhone.takeIf { it != newPhone },
        )
    }
}
