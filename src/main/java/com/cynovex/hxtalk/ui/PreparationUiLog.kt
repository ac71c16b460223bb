/*
 * Records a visibility change of the entry or main preparation layer: it maps the layer and
 * visibility to a setup stage, records that stage in the journal with the call's trace, then
 * writes a debug line.
 */
package com.cynovex.hxtalk.ui

import android.util.Log
import com.cynovex.hxtalk.account.CallSetupJournal
import com.cynovex.hxtalk.account.CallSetupStage
import com.cynovex.hxtalk.account.CallSetupTiming

fun preparationUiLog(
    layer: String,
    call: String?,
    visible: Boolean,
) {
    // Only the known preparation layers are recorded.
    if (layer !in setOf("entry", "main")) return
    val trace = CallSetupTiming.trace(call)
    // Given the guard above, the else branch covers only "main" hidden.
    val stage = when (layer to visible) {
        "entry" to true -> CallSetupStage.PREPARATION_ENTRY_SHOWN
        "entry" to false -> CallSetupStage.PREPARATION_ENTRY_HIDDEN
        "main" to true -> CallSetupStage.PREPARATION_MAIN_SHOWN
        else -> CallSetupStage.PREPARATION_MAIN_HIDDEN
    }
    CallSetupJournal.record(stage, trace)
    // Any exception from Log.d is swallowed, and the journal entry recorded above stays in place.
    runCatching {
        Log.d(
            "HxPreparationUi",
            "layer=$layer visible=$visible " +
                "call_trace=$trace utc_ms=${System.currentTimeMillis()}",
        )
    }
}
