/*
 * Immutable snapshot of the text-room screen: rooms, selection, messages, connectivity, notices
 * and sender voice.
 */
package com.cynovex.hxtalk.conversations

/**
 * The defaults describe an empty offline start with the voice locked and any notice treated as an
 * error.
 */
internal data class TextRoomState(
    val rooms: List<TextRoom> = emptyList(),
    val selected: TextRoom? = null,
    val messages: List<RoomText> = emptyList(),
    val online: Boolean = false,
    val busy: Boolean = false,
    val notice: String? = null,
    val senderVoice: SenderVoice = SenderVoice.FEMALE,
    val voiceLocked: Boolean = true,
    val noticeIsError: Boolean = true,
    val updateRequired: Boolean = false,
)
