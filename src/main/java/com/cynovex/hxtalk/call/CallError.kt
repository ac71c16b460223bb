/*
 * Categories of call failure passed to CallDiagnostics.failed for recording.
 */
package com.cynovex.hxtalk.call

enum class CallError {
    INVALID_URL,
    MISSING_TOKEN,
    CONNECTION,
    TIMEOUT,
    DISCONNECTED,
    MICROPHONE,
    AUDIO,
    SERVICE,
    FOCUS,
    NOTIFICATIONS,
}
