/*
 * Runs apply only if current() still holds when the block executes: inline on the owner thread,
 * otherwise queued through enqueue.
 */
package com.cynovex.hxtalk.call

internal fun dispatchCallFocus(
    onOwnerThread: Boolean,
    enqueue: (() -> Unit) -> Unit,
    current: () -> Boolean,
    apply: () -> Unit,
) {
    val guarded = { if (current()) apply() }
    if (onOwnerThread) guarded() else enqueue(guarded)
}
