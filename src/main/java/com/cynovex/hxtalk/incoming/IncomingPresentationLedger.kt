/*
 * Keeps each presented key in one mode: VISIBLE while any owner holds a lease on it, SYSTEM
 * otherwise. present and visible both end in reconcile, which shows, switches or cancels the
 * entry, and cancel stops the output and blocks the key in closed.
 */
package com.cynovex.hxtalk.incoming

/** Owns the at-most-once exposure lifetime of exact call/session keys. */
internal class IncomingPresentationLedger(private val clock: () -> Long) {
    private data class Entry(
        val deadline: Long,
        val output: IncomingPresentationOutput,
        var mode: IncomingPresentationMode? = null,
    )

    /**
     * At most 4 keys, enforced by present; mode stays null until reconcile first shows the entry.
     */
    private val entries = mutableMapOf<IncomingPresentationKey, Entry>()
    /**
     * Empty owner sets are removed, so a key here always has at least one owner.
     */
    private val leases = mutableMapOf<IncomingPresentationKey, MutableSet<Any>>()
    private val closed = linkedMapOf<IncomingPresentationKey, Long>()

    fun present(key: IncomingPresentationKey, deadline: Long, output: IncomingPresentationOutput): Boolean {
        closed.entries.removeAll { it.value <= clock() }
        if (deadline <= clock() || closed.containsKey(key)) return false
        if (key !in entries) {
            // A fifth distinct key is refused; a repeated key skips this and just reconciles.
            if (entries.size >= 4) return false
            entries[key] = Entry(deadline, output)
        }
        return reconcile(key)
    }

    fun visible(key: IncomingPresentationKey, owner: Any, on: Boolean) {
        if (on) {
            // Once 8 keys hold leases, new keys are refused, but keys already leased still gain
            // owners.
            if (key !in leases && leases.size >= 8) return
            leases.getOrPut(key) { mutableSetOf() }.add(owner)
        } else {
            leases[key]?.remove(owner)
            if (leases[key].isNullOrEmpty()) leases.remove(key)
        }
        reconcile(key)
    }

    fun cancel(key: IncomingPresentationKey) {
        entries.remove(key)?.let {
            it.output.stopVisibleAlerts()
            it.output.cancel()
        }
        leases.remove(key)
        // Closed keys stay blocked for 45 seconds; only the newest 64 are kept.
        closed[key] = clock() + 45000L
        while (closed.size > 64) closed.remove(closed.keys.first())
    }

    private fun reconcile(key: IncomingPresentationKey): Boolean {
        val entry = entries[key] ?: return false
        if (entry.deadline <= clock()) {
            cancel(key)
            return false
        }
        val foreground = !leases[key].isNullOrEmpty()
        if (foreground && entry.mode == IncomingPresentationMode.VISIBLE) return true
        if (!foreground && entry.mode == IncomingPresentationMode.SYSTEM) return true
        // If VISIBLE fails, alerts stop and SYSTEM is tried; if that also fails, the entry is
        // cancelled and the key blocked.
        if (foreground && entry.output.startVisibleAlerts()) {
            if (entry.output.show(IncomingPresentationMode.VISIBLE)) {
                entry.mode = IncomingPresentationMode.VISIBLE
                return true
            }
            entry.output.stopVisibleAlerts()
        }
        entry.output.stopVisibleAlerts()
        if (entry.output.show(IncomingPresentationMode.SYSTEM)) {
            entry.mode = IncomingPresentationMode.SYSTEM
            return true
        }
        cancel(key)
        return false
    }
}
