/*
 * Builds a readiness snapshot from the account calling state, the media call state and the
 * preparation phase. A null state or call turns the flags derived from it into false, and the
 * trace is taken from a null id. The JvmName annotation exposes this function to Java through
 * PreparationReadinessLogKt.
 */
@file:JvmName("PreparationReadinessLogKt")

package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.account.AccountCallingState
import com.cynovex.hxtalk.account.CallSetupTiming
import com.cynovex.hxtalk.call.CallState

fun preparationReadinessSnapshot(
    self: String,
    state: AccountCallingState?,
    media: CallState,
    phase: CallPreparationPhase,
): PreparationReadinessSnapshot {
    val call = state?.call
    // singleOrNull gives null when self matches no participant or several, leaving mode and
    // expectedOn null.
    val me = call?.participants?.singleOrNull { it.account == self }
    // Mode HEARING expects the microphone on unless paused is true; TEXT expects off; any other
    // mode gives null, logged as "none".
    val mode = me?.mode
    return PreparationReadinessSnapshot(
        trace = CallSetupTiming.trace(call?.id),
        phase = phase,
        media = media.status,
        held = state?.held == true,
        ending = state?.ending == true,
        terminal = call?.terminal == true,
        authorized = call?.mayJoin(self) == true,
        microphoneBusy = media.microphoneBusy,
        microphoneOn = media.microphoneEnabled,
        expectedOn = when (mode) {
            "HEARING" -> me?.paused != true
            "TEXT" -> false
            else -> null
        },
        audioPaused = media.audioInterrupted,
        signalPaused = media.signalingInterrupted,
        error = media.error,
        ready = CallPreparationPolicy.ready(state, self, media),
    )
}
