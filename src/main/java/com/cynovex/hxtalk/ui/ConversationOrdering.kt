package com.cynovex.hxtalk.ui

import java.util.LinkedHashMap

// Maximum message length, counted in Unicode code points.
internal const val MESSAGE_CHARACTERS = 4000

// End the draft at a code point boundary so a surrogate pair is never split.
internal fun messageInput(text: String): String {
    if (text.codePointCount(0, text.length) <= MESSAGE_CHARACTERS) {
        return text
    }
    val end = text.offsetByCodePoints(0, MESSAGE_CHARACTERS)
    return text.substring(startIndex = 0, endIndex = end)
}

class ConversationOrdering {
    private var next = 0L
    private val positions = LinkedHashMap<String, Long>()

    /**
     * Sorts lines by when each id was first seen. Ids missing from the input lose their slot, so
     * one that returns later sorts as new. Duplicate ids share a slot and keep their input order,
     * since sortedBy is stable.
     */
    fun oldestFirst(lines: List<ConversationLine>): List<ConversationLine> {
        for (line in lines) {
            if (line.id !in positions) positions[line.id] = next++
        }
        positions.keys.retainAll(lines.map { it.id }.toSet())
        return lines.sortedBy { positions.getValue(it.id) }
    }
}
