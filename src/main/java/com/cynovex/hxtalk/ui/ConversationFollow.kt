/*
 * Immutable auto-follow state for the conversation list, replaced on each event. While the user
 * scrolls, observed turns following off once a moved list leaves the bottom. When motion stops, it
 * resets and follows only if the list ended at the bottom.
 */
package com.cynovex.hxtalk.ui

internal data class ConversationFollow(
    val following: Boolean = true,
    val dragging: Boolean = false,
    val userScrolling: Boolean = false,
    val moved: Boolean = false,
) {
    val mayFollow: Boolean
        get() = following && !userScrolling

    fun dragStarted(): ConversationFollow =
        copy(dragging = true, userScrolling = true, moved = false)

    fun userMoved(): ConversationFollow =
        copy(userScrolling = true, moved = true)

    fun dragStopped(): ConversationFollow =
        copy(dragging = false)

    fun observed(atBottom: Boolean, moving: Boolean): ConversationFollow = when {
        !userScrolling -> this
        dragging || moving -> if (moved && !atBottom) copy(following = false) else this
        else -> ConversationFollow(following = if (moved) atBottom else following)
    }

    fun newest(): ConversationFollow = ConversationFollow()
}
