/*
 * Swaps the single tap feeding the meter. Every swap pauses metering first, so late frames from
 * the old tap fail the meter's epoch check.
 */
package com.cynovex.hxtalk.call

internal class PassivePcmBinding(private val meter: PassivePcmMeter) {
    private var tap: PcmTap? = null

    fun update(next: PcmTap?) {
        if (tap === next) return
        meter.pause()
        val detached = tap
        // The field is cleared before detach, so no tap stays recorded if detach throws.
        tap = null
        detached?.detach()
        if (next != null) {
            try {
                next.attach(meter.resume())
                tap = next
            } catch (error: Exception) {
                // Stop metering and release the half-attached tap before rethrowing.
                meter.pause()
                runCatching { next.detach() }
                throw error
            }
        }
    }

    fun close() = update(null)
}
