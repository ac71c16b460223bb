/*
 * Turns a contact number into a comparison key by choosing the display or normalized text and then
 * stripping separators.
 */
package com.cynovex.hxtalk.contacts

data class ContactNumber(
    val display: String,
    val normalized: String?,
) {
    val key: String
        get() {
            val source = when {
                // Display text containing letters or any of ,;#* wins over the normalized form.
                display.any { it.isLetter() || it in ",;#*" } -> display
                normalized?.isNotBlank() == true -> normalized
                else -> display
            }
            return canonical(source)
        }

    companion object {
        fun digits(value: String): String = value.mapNotNull {
            Character.digit(it, 10).takeIf { digit -> digit >= 0 }?.digitToChar()
        }.joinToString("")

        fun canonical(value: String): String {
            val compact = value.filterNot { it.isWhitespace() || it in "()-./" }
            return when {
                // A leading 00 becomes +, so "0044 (20) 7946-0000" gives "+442079460000".
                compact.startsWith("00") -> "+${compact.drop(2)}"
                else -> compact
            }
        }
    }
}
