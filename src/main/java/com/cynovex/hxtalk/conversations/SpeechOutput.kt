/*
 * Abstracts a text-to-speech engine that takes an event callback, is configured with a language
 * and optional voice, speaks utterances by id, and can be stopped and closed.
 */
package com.cynovex.hxtalk.conversations

interface SpeechOutput {
    fun initialize(events: (SpeechEvent) -> Unit)
    fun configure(language: String, voice: String?): TtsSelection
    fun speak(text: String, id: String): Boolean
    fun stop()
    fun close()
}
