/*
 * Flags and counters of the diagnostic recording, as published by DiagnosticStore.
 */
package com.cynovex.hxtalk.call

data class DiagnosticUiState(
    val armed: Boolean = false,
    val recording: Boolean = false,
    val entries: Int = 0,
    val dropped: Int = 0,
    val samples: Int = 0
)
