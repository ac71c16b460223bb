/*
 * Source attached with the meter's current epoch and detached on each swap.
 */
package com.cynovex.hxtalk.call

internal interface PcmTap {
    fun attach(epoch: Long)
    fun detach()
}
