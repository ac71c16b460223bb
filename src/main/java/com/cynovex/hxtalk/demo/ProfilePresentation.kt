/*
 * Pure display helpers: which pages keep account context, avatar initials from a name, and whether
 * voice controls apply.
 */
package com.cynovex.hxtalk.demo

// Demo-only presentation helpers.
object ProfilePresentation {
    fun accountPage(page: DemoPage): DemoPage =
        if (page in setOf(
                DemoPage.CONVERSATION, DemoPage.CONTACTS, DemoPage.SETTINGS,
                DemoPage.PROFILE, DemoPage.APPEARANCE,
            )
        ) page else DemoPage.CONVERSATION

    /**
     * For example, "  ana   marić " gives AM, "Ana" gives AN, and a name with no letters or digits
     * gives HX.
     */
    fun initials(name: String): String {
        val words = name.trim()
            .split(Regex("\\s+"))
            .map { it.filter(Char::isLetterOrDigit) }
            .filter { it.isNotEmpty() }
        val value = when {
            words.isEmpty() -> "HX"
            words.size == 1 -> words.single().take(2)
            else -> words.take(2).joinToString(separator = "") { it.take(1) }
        }
        return value.uppercase()
    }

    fun showVoice(mode: ParticipationMode): Boolean = mode == ParticipationMode.TEXT
}
