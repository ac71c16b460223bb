/*
 * Events that a speech engine reports through the callback given to SpeechOutput.initialize;
 * Finished carries the utterance id and whether it failed.
 */
package com.cynovex.hxtalk.conversations

sealed interface SpeechEvent {
    data object Ready : SpeechEvent
    data object Unavailable : SpeechEvent
    data class Finished(val id: String, val failed: Boolean = false) : SpeechEvent
    data object Interrupted : SpeechEvent
}
