/*
 * Checks room text against length, control-character and escaped-size limits, and parses invitee
 * lists, throwing IllegalArgumentException through require on bad input.
 */
package com.cynovex.hxtalk.conversations

internal fun String.validText(): Boolean {
    val text = this
    // Estimates the size after JSON-style escaping: quote, backslash and short escapes add one
    // byte, other control characters add five, so "a\n" counts 3.
    val encodedPayload = text.toByteArray(Charsets.UTF_8).size + text.fold(0) { total, char ->
        when (char) {
            '"', '\\', '\n', '\r', '\t', '\b', '\u000C' -> total + 1
            else -> if (char.code < 0x20) total + 5 else total
        }
    }
    val unsafeCharacters = text.any { it.code < 0x20 && it !in "\n\r\t" }
    return text.isNotBlank() && text.codePointCount(0, text.length) <= 4_000 && !unsafeCharacters && encodedPayload <= 64_000
}

internal fun invitees(input: String, ownUser: String): List<String> {
    val users = input.split(',').map { it.trim() }.filter(String::isNotBlank)
    require(users.size in 1..3 && users.distinct().size == users.size && ownUser !in users)
    require(users.all { it.matches(Regex("[a-z][a-z0-9_-]{0,63}")) })
    return users
}
