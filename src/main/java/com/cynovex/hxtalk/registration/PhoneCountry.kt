package com.cynovex.hxtalk.registration

/**
 * Countries accepted for phone numbers.
 * [nationalLengths] is checked after the common local trunk zero is removed.
 */
enum class PhoneCountry(
    val label: String,
    val callingCode: String,
    val nationalLengths: IntRange,
    val removeTrunkZero: Boolean = true,
) {
    /**
     * Lengths count national digits after the calling code and after any trunk zero is dropped.
     */
    HR("Hrvatska", "385", 8..9),
    BA("Bosna i Hercegovina", "387", 8..8),
    SI("Slovenija", "386", 8..8),
    RS("Srbija", "381", 8..9),
    ME("Crna Gora", "382", 8..8),
    MK("Sjeverna Makedonija", "389", 8..8),
    AT("Austrija", "43", 4..13),
    DE("Njemačka", "49", 5..13),
    CH("Švicarska", "41", 9..9),
    /**
     * A leading zero is kept here and counts towards the length.
     */
    IT("Italija", "39", 6..12, removeTrunkZero = false),
    GB("Ujedinjeno Kraljevstvo", "44", 7..10),
    US("SAD / Kanada", "1", 10..10, removeTrunkZero = false),
}
