/*
 * Converts contact numbers to E.164 strings with libphonenumber and returns null for anything that
 * is not clearly one plain phone number. If a stored normalized form exists, it must parse to the
 * same result as the displayed number, or the number is rejected.
 */
package com.cynovex.hxtalk.contacts

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.cynovex.hxtalk.registration.PhoneCountry

object ContactDiscoveryNumbers {
    fun normalize(number: ContactNumber, country: PhoneCountry = PhoneCountry.HR): String? =
        normalize(number, country.name)

    /**
     * With no default region, only numbers in international form resolve; any failure gives null.
     */
    fun regionForAccountPhone(phone: String?): String? = runCatching {
        PhoneNumberUtil.getInstance().getRegionCodeForNumber(PhoneNumberUtil.getInstance().parse(phone, null))
    }.getOrNull()

    fun normalize(number: ContactNumber, region: String): String? {
        // Letters and dialing control characters mean the entry is not a plain phone number.
        if (number.display.any(Char::isLetter) || number.display.any { it in ",;#*" }) return null
        val parsed = parse(number.display, region) ?: return null
        val prepared = number.normalized?.takeIf(String::isNotBlank)?.let { parse(it, region) }
        return parsed.takeIf { number.normalized.isNullOrBlank() || prepared == parsed }
    }

    private fun parse(value: String, region: String): String? = runCatching {
        // Allows only digits and common separators, up to 64 characters; any failure in this block
        // yields null.
        require(value.length in 1..64 && value.all { it in "0123456789+ ()-." })
        val utility = PhoneNumberUtil.getInstance()
        val parsed = utility.parse(value, region)
        require(!parsed.hasExtension() && utility.isPossibleNumber(parsed))
        utility.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
    }.getOrNull()
}
