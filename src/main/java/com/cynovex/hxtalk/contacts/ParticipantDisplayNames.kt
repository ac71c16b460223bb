/*
 * Chooses the name shown for a participant, preferring the user's own label, then a device contact
 * name, then a cleaned profile name, and only then a phone number or the fixed fallback. The
 * `profile` method is the shared check that every profile-derived name passes through. `local`
 * builds the contact-name map that `resolve` looks up by server user id.
 */
package com.cynovex.hxtalk.contacts

internal object ParticipantDisplayNames {
    fun messageAuthor(id: String, self: String, names: Map<String, String>, fallback: String = "Sudionik"): String =
        when {
            id == self -> "Ja"
            else -> names[id]?.takeIf(String::isNotBlank) ?: fallback
        }

    /**
     * Trims the input and returns null if it is empty, longer than 120 UTF-16 units or 60 code
     * points, or contains any control, format or surrogate code point. For example, "  Ana  "
     * becomes "Ana".
     */
    fun profile(value: String?): String? = value?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= 120 && it.codePointCount(0, it.length) <= 60 }
        ?.takeIf { text ->
            text.codePoints().noneMatch { codePoint ->
                when (Character.getType(codePoint)) {
                    Character.CONTROL.toInt(),
                    Character.FORMAT.toInt(),
                    Character.SURROGATE.toInt(),
                    -> true
                    else -> false
                }
            }
        }

    fun local(
        state: DeviceContactsState,
        registration: (ContactNumber) -> ContactRegistration,
    ): Map<String, String> {
        // Without granted access, every participant resolves as though no contact is known.
        if (state.access != ContactsAccess.GRANTED) return emptyMap()
        val names = mutableMapOf<String, String>()
        state.contacts.forEach { contact ->
            contact.numbers.forEach { number ->
                registration(number).takeIf { it.status == HxContactStatus.HAS_HX_TALK }?.serverUserId
                    ?.takeIf(String::isNotBlank)
                    ?.let { names.putIfAbsent(it, contact.name) }
            }
        }
        return names
    }

    fun resolve(
        id: String,
        local: Map<String, String>,
        profile: String? = null,
        allowedPhone: String? = null,
        fallback: String = "Sudionik",
        phoneAllowed: Boolean = false,
        self: String? = null,
        selfName: String? = null,
    ): String = when {
        // For yourself, the self name wins, then the profile name, and the local contact map is
        // skipped.
        id == self -> profile(selfName) ?: profile(profile) ?: fallback
        local[id]?.takeIf(String::isNotBlank) != null -> local[id]!!
        profile(profile) != null -> profile(profile)!!
        // A phone is shown only when explicitly allowed and in E.164 form ('+', a nonzero digit,
        // then 1 to 14 digits). "+12" passes and "+0123" fails.
        phoneAllowed && allowedPhone?.matches(Regex("\\+[1-9][0-9]{1,14}")) == true -> allowedPhone
        else -> fallback
    }
}
