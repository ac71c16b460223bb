package com.cynovex.hxtalk.incoming

/** System or visible output for one exposure. */
interface IncomingPresentationOutput {
    /**
     * Returning false makes the ledger fall back to SYSTEM mode.
     */
    fun startVisibleAlerts(): Boolean
    fun stopVisibleAlerts()
    fun show(mode: IncomingPresentationMode): Boolean
    fun cancel()
}
