/*
 * Closing needs an ended call with a matching owner, nothing busy, pending or being edited, and
 * the action ring, view, answer or reject.
 */
package com.cynovex.hxtalk.incoming

object IncomingEndPolicy {
    fun close(
        ended: Boolean,
        ownerMatches: Boolean,
        busy: Boolean,
        pendingReply: Boolean,
        editing: Boolean,
        action: String,
    ): Boolean =
        ended &&
            ownerMatches &&
            !busy &&
            !pendingReply &&
            !editing &&
            action in setOf("ring", "view", "answer", "reject")
}
