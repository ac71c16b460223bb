/*
 * Holds one view of call-preparation readiness; as a data class its field-by-field equality lets
 * the log skip unchanged snapshots.
 */
package com.cynovex.hxtalk.ui

import com.cynovex.hxtalk.call.CallError
import com.cynovex.hxtalk.call.ConnectionStatus

data class PreparationReadinessSnapshot(
    val trace: String,
    val phase: CallPreparationPhase,
    val media: ConnectionStatus,
    val held: Boolean,
    val ending: Boolean,
    val terminal: Boolean,
    val authorized: Boolean,
    val microphoneBusy: Boolean,
    val microphoneOn: Boolean,
    val expectedOn: Boolean?,
    val audioPaused: Boolean,
    val signalPaused: Boolean,
    val error: CallError?,
    val ready: Boolean,
)
