/*
 * The three possible results of a CallFocusPort.request call.
 */
package com.cynovex.hxtalk.call

internal enum class CallFocusGrant {
    GRANTED,
    DELAYED,
    FAILED,
}
