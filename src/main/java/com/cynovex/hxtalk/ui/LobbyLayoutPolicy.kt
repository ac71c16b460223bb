/*
 * Chooses Regular or Compact spacing by comparing the content height measured at regular spacing
 * against the space available.
 */
package com.cynovex.hxtalk.ui

internal object LobbyLayoutPolicy {
    fun spacing(
        availableHeight: Int,
        normalContentHeight: Int,
    ): LobbySpacing =
        if (normalContentHeight <= availableHeight) LobbySpacing.Regular else LobbySpacing.Compact

    fun contentHeight(
        heights: List<Int>,
        padding: Int,
        gap: Int,
    ): Int {
        val visibleHeights = heights.filter { it > 0 }
        // Zero heights are skipped; heights [40, 0, 60], padding 16, gap 10 give 100 + 32 + 10 =
        // 142.
        return visibleHeights.sum() + padding * 2 + gap * (visibleHeights.size - 1).coerceAtLeast(0)
    }
}
