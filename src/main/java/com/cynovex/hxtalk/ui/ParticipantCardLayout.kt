/*
 * Picks two card columns only when each half-width, after the gap, fits the padded minimum heading
 * width; otherwise one.
 */
package com.cynovex.hxtalk.ui

object ParticipantCardLayout {
    const val paddingDp = 12f
    const val gapDp = 12f

    fun columns(availableWidthDp: Float, minimumHeadingWidthDp: Float): Int {
        val twoColumnWidthDp = (availableWidthDp - gapDp) / 2f
        val minimumTwoColumnHeadingWidthDp = 2f * paddingDp + minimumHeadingWidthDp
        return if (twoColumnWidthDp >= minimumTwoColumnHeadingWidthDp) 2 else 1
    }
}
