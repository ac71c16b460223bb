/*
 * Reduces activity lines to at most four rows, one per author.
 */
package com.cynovex.hxtalk.ui

internal object ActivityPresentation {
    /**
     * Authors keep first-seen order; if A both types and speaks, the speaking line wins; a null
     * self renames nobody.
     */
    fun rows(
        items: List<ActivityIndicatorLine>,
        self: String? = null,
    ): List<ActivityIndicatorLine> = items
        .filter { it.kind in setOf("speaking", "typing") }
        .groupBy { it.author }
        .values
        .take(4)
        .map { group -> group.firstOrNull { it.kind == "speaking" } ?: group.first() }
        .map { if (it.author == self) it.copy(name = "Ja") else it }
}
