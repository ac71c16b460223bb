/*
 * Selects which alert channels an incoming call uses, one flag each.
 */
package com.cynovex.hxtalk.incoming

internal data class IncomingAlertPlan(
    val ring: Boolean,
    val vibrate: Boolean,
    val flash: Boolean,
    val pulse: Boolean,
)
