package com.cynovex.hxtalk.call

/**
 * What the credit monitor needs of the current call: the wallet owner (consumer), the call the
 * owner takes part in (sessionId), whether the owner hears, whether media is connected, and whether
 * the owner's own session is of use right now (connected, audio not interrupted).
 */
data class CreditCallContext(
    val consumer: String?,
    val sessionId: String?,
    val hearing: Boolean,
    val mediaConnected: Boolean,
    val ownSessionUsefulnessActive: Boolean,
)

/**
 * The wallet as the monitor sees it: paused is null while the balance of this owner is not known.
 */
data class CreditWalletState(
    val owner: String?,
    val paused: Boolean?,
    val disabled: Boolean,
)

/**
 * Decides when the exhaustion alert sounds: once each time the credits of a call run out while the
 * owner hears and the call's audio is ready. A new call, or credits coming back, arms it again.
 */
class CreditExhaustionCue {
    private var call: String? = null
    private var armed = true

    fun update(call: String?, paused: Boolean?, hearing: Boolean, audioReady: Boolean): Boolean {
        if (call != this.call) {
            this.call = call
            armed = true
        }
        if (paused == false) armed = true
        if (call == null || paused != true || !hearing || !audioReady || !armed) return false
        armed = false
        return true
    }
}
