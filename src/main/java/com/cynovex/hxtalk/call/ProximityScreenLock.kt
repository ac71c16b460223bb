/*
 * A two-call contract to acquire and later release a proximity screen lock.
 */
package com.cynovex.hxtalk.call

interface ProximityScreenLock {
    fun acquire()
    fun release()
}
