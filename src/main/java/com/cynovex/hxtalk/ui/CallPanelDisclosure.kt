/*
 * Immutable expanded or collapsed state for the call panel; each transition returns a new value.
 */
package com.cynovex.hxtalk.ui

data class CallPanelDisclosure(
    val expanded: Boolean = true,
    val automaticUsed: Boolean = false,
    val manual: Boolean = false
) {
    fun activity(
        ready: Boolean,
        localSpeaking: Boolean = false,
        localInput: Boolean = false
    ): CallPanelDisclosure {
        // Collapses at most once, and only when ready, not manually toggled, and the local user is
        // speaking or giving input.
        if (!ready || automaticUsed || manual || (!localSpeaking && !localInput)) return this
        return CallPanelDisclosure(
            expanded = false,
            automaticUsed = true,
            manual = false
        )
    }

    /**
     * Setting automaticUsed here stops later activity from collapsing a panel the user chose.
     */
    fun toggle(): CallPanelDisclosure {
        return CallPanelDisclosure(
            expanded = !expanded,
            automaticUsed = true,
            manual = true
        )
    }
}
