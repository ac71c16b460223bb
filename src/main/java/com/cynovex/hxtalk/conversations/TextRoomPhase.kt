package com.cynovex.hxtalk.conversations

/**
 * Names the text-room stages that a trace can attach a fault to.
 */
internal enum class TextRoomPhase { LIST, SNAPSHOT, JOIN, HEARTBEAT, SEND, COMMAND, FRAME, CONNECT, SEND_LOCK, STATE }
