/*
 * Callback contract for delivering room context, incoming messages and server time to a listener.
 */
package com.cynovex.hxtalk.conversations

internal interface TextRoomSpeech {
    fun context(room: TextRoom?, visible: Boolean, online: Boolean)
    fun received(room: String, author: String, id: String, text: String, kind: String, expiresAt: Long)
    /**
     * By default the voice is dropped and the call is forwarded to received, so implementers that
     * ignore voices only override received.
     */
    fun receivedVoice(room: String, author: String, id: String, text: String, kind: String, expiresAt: Long, voice: SenderVoice) {
        received(room, author, id, text, kind, expiresAt)
    }
    /**
     * No-op unless overridden.
     */
    fun synchronized_(serverTime: Long) = Unit
}
