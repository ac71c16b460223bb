/*
 * Maps an audio focus change code to whether the call counts as interrupted: any loss sets it, a
 * gain clears it, and any other code keeps the previous value.
 */
package com.cynovex.hxtalk.call

import android.media.AudioManager

internal object AudioFocusPolicy {
    fun interruptedAfter(change: Int, interrupted: Boolean): Boolean =
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            -> true
            AudioManager.AUDIOFOCUS_GAIN -> false
            else -> interrupted
        }
}
