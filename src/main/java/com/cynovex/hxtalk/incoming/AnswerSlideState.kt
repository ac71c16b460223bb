/*
 * Tracks a slide-to-answer gesture: begin arms a drag near the start edge, drag adds progress, and
 * release accepts at 90% or more, only once until reset.
 */
package com.cynovex.hxtalk.incoming

internal class AnswerSlideState {
    var progress = 0f
        private set

    private var dragging = false
    private var delivered = false

    fun begin(position: Float, width: Float, handle: Float, rtl: Boolean = false) {
        val start = if (rtl) width - position else position
        // Arms only within 1.35 handle widths of the start edge: with a 100px handle, a touch at
        // 120 arms and one at 140 doesn't.
        dragging = !delivered && width > handle && start in 0f..(handle * 1.35f)
        progress = 0f
    }

    fun drag(pixels: Float, travel: Float) {
        if (!dragging || travel <= 0f || !pixels.isFinite() || !travel.isFinite()) return
        progress = (progress + pixels / travel).coerceIn(0f, 1f)
    }

    fun release(enabled: Boolean): Boolean {
        val accepted = enabled && dragging && progress >= .9f && !delivered
        dragging = false
        progress = 0f
        if (accepted) delivered = true
        return accepted
    }

    fun accessibleAccept(enabled: Boolean): Boolean =
        if (enabled && !delivered) { delivered = true; true } else false

    fun cancel() { dragging = false; progress = 0f }
    fun reset() { cancel(); delivered = false }
}
