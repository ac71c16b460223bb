/*
 * One room message with its send state, recipients, sequence and optional transcript ids. By
 * default it is a queued plain-text message with sequence Long.MAX_VALUE.
 */
package com.cynovex.hxtalk.conversations

data class RoomText(
    val id: String,
    val author: String,
    val text: String?,
    val outgoing: Boolean,
    val createdAt: Long,
    val presentation: SenderPresentation = SenderPresentation(),
    val state: SendState = SendState.QUEUED,
    val recipients: Map<String, String> = emptyMap(),
    val sequence: Long = Long.MAX_VALUE,
    val kind: RoomTextKind = RoomTextKind.TEXT,
    val transcript: TranscriptIds? = null,
) {
    /**
     * Transcript messages get a prefixed label, and other kinds show the author unchanged.
     */
    val speakerLabel: String
        get() = if (kind == RoomTextKind.TRANSCRIPT) "Govor — $author" else author

    /**
     * Leaves the text, author and recipients out of the string form.
     */
    override fun toString() = "RoomText(id=$id, kind=$kind, content=redacted)"
}
