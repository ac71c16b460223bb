/*
 * Picks the first failing start condition: service problems take priority over disabled
 * notifications.
 */
package com.cynovex.hxtalk.call

internal object CallStartPolicy {
    fun error(resumed: Boolean, microphoneGranted: Boolean, notificationsEnabled: Boolean): CallError? =
        if (!resumed || !microphoneGranted) CallError.SERVICE
        else if (!notificationsEnabled) CallError.NOTIFICATIONS
        else null
}
