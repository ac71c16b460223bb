package com.cynovex.hxtalk.conversations

/**
 * Sample sentence spoken when a voice is previewed, in the language of the tag (e.g. "en-US");
 * unknown languages get the Croatian one.
 */
fun voicePreviewText(language: String): String = when (language.substringBefore('-').lowercase()) {
    "en" -> "This is how received messages will sound."
    "de" -> "So klingen empfangene Nachrichten."
    else -> "Ovako će zvučati primljene poruke."
}
