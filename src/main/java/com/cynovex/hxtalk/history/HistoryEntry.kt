/*
 * One call or message row of history, whose type is derived from its fields and whose string form
 * omits its content.
 */
package com.cynovex.hxtalk.history

data class HistoryEntry(
    val key: String,
    val group: String,
    val section: String,
    val created: Long,
    val unread: Boolean,
    val status: String,
    val author: String,
    val people: List<HistoryPerson>,
    val text: String? = null,
    val kind: String = "text",
    val sequence: Long = 0L
) {
    /** CALL, REPLY (a call row with text), PENDING (a queued direct message), MESSAGE_IN or MESSAGE_OUT. */
    val type: String
        get() = when {
            // Calls are checked first, so a call row never becomes PENDING, whatever its kind.
            section == "calls" -> if (text == null) "CALL" else "REPLY"
            kind == "direct_pending" -> "PENDING"
            status == "received" -> "MESSAGE_IN"
            else -> "MESSAGE_OUT"
        }

    val body: String get() = text.orEmpty()

    /**
     * Overrides the generated data-class form so that key, author, people and text are not
     * printed.
     */
    override fun toString() = "HistoryEntry(section=$section,kind=$kind,content=redacted)"
}
