package com.cynovex.hxtalk.history

/**
 * toString prints only section and kind; key, text, author and people never appear in it.
 */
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
) { override fun toString() = "HistoryEntry(section=$section,kind=$kind,content=redacted)" }
