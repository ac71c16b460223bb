/*
 * Holds two lobby size presets; every Compact dimension is smaller than its Regular counterpart.
 */
package com.cynovex.hxtalk.ui

enum class LobbySpacing(
    val cardHeight: Int,
    val initialsSize: Int,
    val cardPadding: Int,
    val cardGap: Int,
    val rowGap: Int,
    val pagePadding: Int,
    val pageGap: Int,
) {
    Regular(126, 36, 10, 4, 10, 16, 10),
    Compact(96, 28, 6, 2, 6, 4, 6),
}
