package com.cynovex.hxtalk.conversations

/**
 * Local TTS voice ids the user assigned to the male and female sender slots, per language. Values
 * are read through [key] and written through [store] under one preference key per user, language
 * and slot.
 */
class LocalVoiceBindings(
    private val user: String,
    private val key: (String) -> String?,
    private val store: (String, String) -> Unit,
) {
    fun get(language: String, slot: SenderVoice): String? = key(name(language, slot))

    fun assign(language: String, slot: SenderVoice, id: String) = store(name(language, slot), id)

    private fun name(language: String, slot: SenderVoice) = "tts_binding_${user}_${language}_${slot.name}"
}
