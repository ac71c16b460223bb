/*
 * Wraps System.currentTimeMillis as a function object usable wherever a () -> Long fits.
 */
package com.cynovex.hxtalk.account

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
