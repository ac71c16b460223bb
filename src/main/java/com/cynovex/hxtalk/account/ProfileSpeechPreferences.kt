/*
 * Stores each user's speech language under a per-user key and, on reading, resolves it against the
 * system language.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.demo.ConversationLanguages
import java.util.Locale

class ProfileSpeechPreferences(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val systemLanguage: () -> String = { Locale.getDefault().language },
) {
    fun language(user: String): String = ConversationLanguages.restored(read("soniox_language_$user"), systemLanguage())
    fun chooseLanguage(user: String, code: String) {
        // Blank users and codes outside the listed choices throw before anything is written.
        require(user.isNotBlank() && ConversationLanguages.choices.any { it.first == code })
        write("soniox_language_$user", code)
    }
}
