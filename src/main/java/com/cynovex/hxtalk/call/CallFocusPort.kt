/*
 * Requests and abandons call focus; request passes integer focus changes to its callback.
 */
package com.cynovex.hxtalk.call

internal interface CallFocusPort {
    fun request(changed: (Int) -> Unit): CallFocusGrant

    fun abandon()
}
