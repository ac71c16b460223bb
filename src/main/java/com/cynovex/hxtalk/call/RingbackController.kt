/*
 * Tracks whether ringback is wanted and drives RingbackOutput, stopping it on release, on focus
 * loss, when start fails or throws, and on close. After focusLost, later requests no longer start
 * output. After close every call is ignored, and handoff closes before it starts media.
 */
package com.cynovex.hxtalk.call

class RingbackController(private val output: RingbackOutput) {
    private var requested = false
    private var interrupted = false
    private var closed = false

    fun requested(wanted: Boolean) {
        if (closed || requested == wanted) return
        requested = wanted
        if (!wanted) {
            output.stop()
        } else if (!interrupted) {
            try {
                if (!output.start()) {
                    output.stop()
                }
            } catch (_: RuntimeException) {
                output.stop()
            }
        }
    }

    fun focusLost() {
        if (closed) return
        interrupted = true
        output.stop()
    }

    fun handoff(startMedia: () -> Unit) {
        close()
        startMedia()
    }

    fun close() {
        if (closed) return
        closed = true
        requested = false
        output.stop()
    }
}
