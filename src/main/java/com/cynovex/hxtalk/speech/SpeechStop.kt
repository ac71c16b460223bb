/*
 * Stop reasons, held as the nullable stop field of SpeechTrace.
 */
package com.cynovex.hxtalk.speech

enum class SpeechStop {
    MUTED,
    CONTEXT_CHANGED,
    CALL_ENDED,
    LANGUAGE_CHANGED,
    FAILURE,
    SUSPENDED,
    SESSION_CHANGED,
    NOT_AUTHORIZED,
    MEDIA_UNAVAILABLE
}
