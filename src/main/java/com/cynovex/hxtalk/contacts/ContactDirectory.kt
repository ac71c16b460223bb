/*
 * Turns raw phone rows into one DeviceContact per contact id, sorted for display, and filters that
 * list by a typed query. groupAndSort drops rows missing a number or id, then merges the rest by
 * id. search compares folded names and numbers, and numeric queries also compare digit strings.
 */
package com.cynovex.hxtalk.contacts

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

object ContactDirectory {
    fun groupAndSort(rows: List<ContactPhoneRow>, locale: Locale = Locale.forLanguageTag("hr-HR")): List<DeviceContact> {
        val collator = Collator.getInstance(locale)
        // When two collated names are equal, the id decides the order, so the result stays stable.
        return rows.asSequence()
            .filter { !it.number.isNullOrBlank() && it.contactId.isNotBlank() }
            .groupBy(ContactPhoneRow::contactId)
            .map { (id, phones) ->
                val numbers = phones.map {
                    // A blank normalized value becomes null, and numbers sharing a ContactNumber
                    // key are kept once.
                    ContactNumber(it.number!!.trim(), it.normalizedNumber?.trim()?.takeIf(String::isNotEmpty))
                }.distinctBy(ContactNumber::key)
                // The first non-blank name among the contact's rows is used; if there is none, the
                // fixed fallback label is used.
                DeviceContact(id, phones.firstNotNullOfOrNull { it.name?.takeIf(String::isNotBlank) } ?: "Bez imena", numbers)
            }.sortedWith { a, b -> collator.compare(a.name, b.name).takeUnless { it == 0 } ?: a.id.compareTo(b.id) }
    }

    // Lowercases, strips diacritics and maps 'đ' to 'd' for accent-insensitive matching.
    private fun folded(value: String) = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").replace('đ', 'd')

    fun search(contacts: List<DeviceContact>, query: String): List<DeviceContact> {
        val expression = folded(query.trim())
        if (expression.isEmpty()) return contacts
        val digits = ContactNumber.digits(query)
        // Digit matching applies only when the query has digits and no letters, and it is checked
        // against both the display and the normalized number.
        val numeric = digits.isNotEmpty() && query.none(Char::isLetter)
        return contacts.filter { contact ->
            folded(contact.name).contains(expression) || contact.numbers.any { number ->
                folded(number.display).contains(expression) ||
                    (numeric && (ContactNumber.digits(number.display).contains(digits) ||
                        ContactNumber.digits(number.normalized ?: "").contains(digits)))
            }
        }
    }
}
