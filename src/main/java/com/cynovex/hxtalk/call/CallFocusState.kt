/*
 * Immutable pair of call focus flags, both false by default.
 */
package com.cynovex.hxtalk.call

data class CallFocusState(
    val allowed: Boolean = false,
    val retryRequired: Boolean = false,
)
