/*
 * Stage labels; each SpeechTrace carries exactly one, and nothing here attaches any order or
 * behavior to them.
 */
package com.cynovex.hxtalk.speech

enum class SpeechStage {
    CONFIG,
    CONFIG_REQUEST,
    CONFIG_READY,
    CAPTURE,
    QUEUED,
    IDENTITY,
    CONNECT,
    READY,
    STARTUP_TRIMMED,
    UTTERANCE_DROPPED,
    AUDIO,
    FINISH,
    REMOTE_COMPLETE,
    COMPLETED_TAIL,
    COMPLETE,
    STOP,
    RECOVERY,
    TEXT_LINK_LOST,
    TEXT_LINK_READY,
    SIGNAL_OFFLINE,
    SIGNAL_ONLINE
}
