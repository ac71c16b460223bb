/*
 * start returns false on failure, and RingbackController then calls stop.
 */
package com.cynovex.hxtalk.call

interface RingbackOutput {
    fun start(): Boolean
    fun stop()
}
