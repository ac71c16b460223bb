package com.cynovex.hxtalk.registration

/**
 * Normalizes user-entered phone numbers into a strict E.164 number. The result contains
 * the country code and national digits only, or null if the input is not accepted.
 */
internal object PhoneNumbers {
    fun normalize(input: String, country: PhoneCountry = PhoneCountry.HR): String? {
        val raw = input.trim()
        if (raw.length !in 1..64 || raw.any { it !in ALLOWED_INPUT_CHARS }) return null
        val compact = raw.filterNot { it in FORMATTING_CHARS }
        val internationalMarker = compact.startsWith('+') || compact.startsWith("00")
        val digits = when {
            compact.startsWith('+') -> compact.drop(1)
            compact.startsWith("00") -> compact.drop(2)
            else -> compact
        }
        if (digits.isEmpty() || digits.any { it !in '0'..'9' }) return null
        val resolvedCountry = if (internationalMarker) {
            // First match in declaration order wins, so a calling code that prefixes another must
            // be listed after it.
            PhoneCountry.entries.firstOrNull { digits.startsWith(it.callingCode) } ?: return null
        } else country
        val subscriber = if (internationalMarker) {
            digits.removePrefix(resolvedCountry.callingCode)
        } else {
            digits
        }.let { if (!internationalMarker && resolvedCountry.removeTrunkZero && it.startsWith('0')) it.drop(1) else it }
        // After an international prefix, a leading zero is rejected rather than removed.
        val validExplicitTrunk = !(resolvedCountry.removeTrunkZero && subscriber.startsWith('0'))
        if (!validExplicitTrunk || subscriber.length !in resolvedCountry.nationalLengths) return null
        if (subscriber.all { it == '0' }) return null
        val e164 = "+${resolvedCountry.callingCode}$subscriber"
        // E.164 caps the complete international number at 15 digits.
        return e164.takeIf { Regex("""\+[1-9][0-9]{3,14}""").matches(it) }
    }

    private val ALLOWED_INPUT_CHARS = "0123456789+ ()-.".toSet()
    private val FORMATTING_CHARS = " ()-.".toSet()
}
