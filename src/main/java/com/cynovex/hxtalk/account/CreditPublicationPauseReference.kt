/*
 * Wraps CallRuntime.setCreditPublicationPaused as a Boolean function, passing true or false
 * through unchanged.
 */
package com.cynovex.hxtalk.account

import com.cynovex.hxtalk.call.CallRuntime

private class CreditPublicationPauseReference(private val runtime: CallRuntime) : (Boolean) -> Unit {
    override fun invoke(paused: Boolean) {
      runtime.setCreditPublicationPaused(paused)
    }
}
