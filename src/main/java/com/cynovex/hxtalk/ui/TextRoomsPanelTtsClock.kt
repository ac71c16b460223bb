package com.cynovex.hxtalk.ui

import android.os.SystemClock

/**
 * Clock for the panel's speech controller: milliseconds since boot.
 */
private object TextRoomsPanelTtsClock : () -> Long {
    /**
     * Keeps counting through deep sleep and never goes backwards.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
