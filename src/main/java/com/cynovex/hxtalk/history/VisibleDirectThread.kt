package com.cynovex.hxtalk.history

/** Direct threads now on screen, so that a new message in one of them is not notified. */
class VisibleDirectThread {
    data class Scope(val origin: String, val account: String, val session: String, val peer: String) {
        override fun toString() = "Scope(redacted)"
    }

    private val shown = mutableMapOf<Any, Scope>()

    @Synchronized
    fun show(owner: Any, scope: Scope) {
        shown[owner] = scope
    }

    @Synchronized
    fun hide(owner: Any) {
        shown.remove(owner)
    }

    /** True when this thread is shown to a user of an awake, unlocked phone. */
    @Synchronized
    fun suppress(origin: String, account: String, session: String, peer: String, interactive: Boolean, unlocked: Boolean) =
        interactive && unlocked && Scope(origin, account, session, peer) in shown.values
}
