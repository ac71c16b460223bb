/*
 * Holds audio focus for a call through a CallFocusPort and reports every change as a
 * CallFocusState of granted plus a flag for failure with no regain pending. start() requests
 * focus, retry() asks again only after an outright failure or permanent loss, and stop() publishes
 * a cleared state and abandons focus. A generation counter, bumped by each start and stop, makes
 * listener events and request results from an earlier session ignored.
 */
package com.cynovex.hxtalk.call

import android.media.AudioManager

internal class CallAudioFocus(
    private val port: CallFocusPort,
    private val changed: (CallFocusState) -> Unit,
) {
    private var active = false
    private var generation = 0
    private var granted = false
    private var waiting = false

    fun start() {
        if (active) return
        active = true
        generation++
        request()
    }

    fun retry() {
        if (active && !granted && !waiting) request()
    }

    private fun request() {
        val version = generation
        val grant =
            try {
                port.request { event ->
                    if (!active || generation != version) return@request
                    when (event) {
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            granted = true
                            waiting = false
                            publish()
                        }
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            granted = false
                            waiting = false
                            publish()
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                        -> {
                            granted = false
                            waiting = true
                            publish()
                        }
                    }
                }
            } catch (_: RuntimeException) {
                CallFocusGrant.FAILED
            }
        // If stop or a restart ran while the port was requesting, this result is stale and is
        // dropped.
        if (!active || version != generation) return
        granted = grant == CallFocusGrant.GRANTED
        waiting = grant == CallFocusGrant.DELAYED
        publish()
    }

    private fun publish() {
        // The second value is true only while active, not granted, and not waiting on a delayed
        // grant or transient loss.
        changed(CallFocusState(granted, active && !granted && !waiting))
    }

    fun stop() {
        if (!active) return
        active = false
        generation++
        granted = false
        waiting = false
        publish()
        port.abandon()
    }
}
