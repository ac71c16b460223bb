package com.cynovex.hxtalk.contacts

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

class ContactAlphabetIndex(source: List<DeviceContact>) {
    data class Section(val letter: String, val firstIndex: Int)

    /**
     * Croatian collation orders letters such as Č and Š by that alphabet.
     */
    private val collator = Collator.getInstance(Locale.forLanguageTag("hr-HR"))
    /**
     * "#" always sorts first. Distinct keys that collate equal fall back to plain string order, so
     * the sorted map keeps them as separate sections.
     */
    private val order = Comparator<String> { left, right ->
        when {
            left == right -> 0
            left == "#" -> -1
            right == "#" -> 1
            else -> collator.compare(left, right).takeIf { it != 0 } ?: left.compareTo(right)
        }
    }
    private val groups = source
        .groupBy { initial(it.name) }
        .toSortedMap(order)
    val contacts = groups.values.flatten()
    /**
     * firstIndex is the running row count. For example, groups of 3 and 2 rows start at 0 and 3.
     */
    val sections = buildList {
        var index = 0
        groups.forEach { (letter, values) ->
            add(Section(letter, index))
            index += values.size
        }
    }

    /**
     * Finds the first row in the requested alphabet section.
     *
     * @param letter Requested letter or numeric bucket.
     * @return First row of the first section not before the letter, or null when none follows.
     */
    fun jumpTo(letter: String): Int? =
        sections.firstOrNull { order.compare(it.letter, initial(letter)) >= 0 }?.firstIndex

    /**
     * Maps a rail touch position to the nearest present section.
     *
     * @param y Touch offset on the rail.
     * @param height Rail height in the same pixel units.
     * @return Selected section, or null for non-finite or non-positive geometry.
     */
    fun sectionAt(y: Float, height: Float): Section? {
        if (sections.isEmpty() || height <= 0f || !y.isFinite()) return null
        val fraction = (y / height).coerceIn(0f, 1f)
        // With 4 sections and y equal to height, the fraction is 1, giving index 4, which is
        // clamped to 3.
        val index = (fraction * sections.size).toInt().coerceAtMost(sections.lastIndex)
        return sections[index]
    }

    companion object {
        fun initial(name: String): String {
            // NFC merges a letter with a combining mark into one code point, such as C plus a
            // caron into Č.
            val text = Normalizer.normalize(name.trimStart(), Normalizer.Form.NFC).uppercase(Locale.ROOT)
            // Empty names and names starting with a digit or symbol share the "#" bucket.
            if (text.isEmpty() || !Character.isLetter(text.codePointAt(0))) return "#"
            // Digraphs are checked first, so "Ljuba" files under "LJ", not "L". Taking the whole
            // code point keeps surrogate pairs intact.
            return listOf("DŽ", "LJ", "NJ").firstOrNull(text::startsWith)
                ?: String(Character.toChars(text.codePointAt(0)))
        }
    }
}
