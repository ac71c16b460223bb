/*
 * Process-wide holder of the passive PCM UI state, guarded by an owner token. Only the token from
 * the latest begin can publish or end; calls with any other token are ignored. setEnabled records
 * a request only while a session is open, and end keeps the final metrics visible after closing
 * the session.
 */
package com.cynovex.hxtalk.call

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object PassivePcmStore {
    private var owner: Any? = null
    internal val requested = MutableStateFlow(false)
    private val mutable = MutableStateFlow(PassivePcmUi())
    val state: StateFlow<PassivePcmUi> = mutable.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        if (owner != null) requested.value = enabled
    }

    fun begin(token: Any) {
        owner = token
        requested.value = false
        mutable.value = PassivePcmUi(session = true)
    }

    fun publish(token: Any, ui: PassivePcmUi) {
        if (owner === token) mutable.value = ui
    }

    fun end(token: Any, snapshot: PcmSnapshot) {
        if (owner !== token) return
        owner = null
        requested.value = false
        mutable.value = mutable.value.copy(
            session = false,
            enabled = false,
            status = "Poziv završen — pasivno praćenje isključeno",
            metrics = snapshot,
            attached = false,
            ageMs = null,
        )
    }
}
