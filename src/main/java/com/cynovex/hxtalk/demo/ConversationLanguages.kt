/*
 * Pairs supported language codes with native display names and picks the code to restore from a
 * saved and a system value.
 */
package com.cynovex.hxtalk.demo

object ConversationLanguages {
    val choices = listOf(
        "hr" to "Hrvatski",
        "en" to "English",
        "de" to "Deutsch",
        "es" to "Español",
        "pt" to "Português",
        "zh" to "中文",
        "ja" to "日本語",
        "ko" to "한국어",
        "it" to "Italiano",
    )

    /** Saved language if supported, else the system language if supported, else "hr". */
    fun restored(value: String?, systemLanguage: String? = null): String = sequence {
        yield(value)
        // The system value "pt_BR" becomes "pt"; the saved value is checked as given.
        yield(systemLanguage?.replace('_', '-')?.substringBefore('-')?.lowercase())
    }.filterNotNull().firstOrNull { code -> choices.any { it.first == code } } ?: "hr"
}
