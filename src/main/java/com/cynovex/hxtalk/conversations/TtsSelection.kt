/*
 * Immutable value holding an availability flag, a status string and a TtsVoice list that defaults
 * to empty.
 */
package com.cynovex.hxtalk.conversations

data class TtsSelection(
    val available: Boolean,
    val status: String,
    val voices: List<TtsVoice> = listOf(),
)
