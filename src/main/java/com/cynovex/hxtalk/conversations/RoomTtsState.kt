/*
 * Holds a room's text-to-speech status text, whether speech is playing, and the voices on offer.
 */
package com.cynovex.hxtalk.conversations

data class RoomTtsState(
    val status: String = "TTS se priprema…",
    val speaking: Boolean = false,
    val voices: List<TtsVoice> = emptyList(),
)
